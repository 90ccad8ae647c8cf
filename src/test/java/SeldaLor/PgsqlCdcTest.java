package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Change data capture from a real PostgreSQL (wal_level=logical) that .ci/postgres-cdc starts on
 * localhost:55432; the tests are skipped when it is not reachable.
 */
class PgsqlCdcTest {
	static final String URL = "jdbc:postgresql://127.0.0.1:55432/seldalor_cdc";
	static java.sql.Connection admin;

	static Properties login() {
		Properties p = new Properties();
		p.setProperty("user", "seldalor_cdc");
		p.setProperty("password", "seldalor_cdc");
		return p;
	}

	/** A connection to the CDC tests' PostgreSQL; the test is skipped when it is not running. */
	static java.sql.Connection open() {
		try {
			return DriverManager.getConnection(URL, login());
		} catch (Exception e) {
			// Assumptions.abort throws, so this return is never reached. It only satisfies the
			// compiler, and it marks the test as skipped rather than failed.
			return Assumptions.abort("PostgreSQL for the CDC tests is not running: " + e.getMessage());
		}
	}

	@BeforeAll
	static void connect() {
		admin = open();
	}

	@AfterAll
	static void dropSlots() throws Exception {
		if (admin != null) {
			// This drops every slot whose name starts with seldalor_. A logical slot left behind
			// keeps the server holding WAL for it.
			admin.createStatement().execute("select pg_drop_replication_slot(slot_name) from pg_replication_slots where slot_name like 'seldalor_%'");
			admin.close();
		}
	}

	/** Runs the statements as one transaction and returns its xid. */
	static String tx(String... sql) throws Exception {
		// Autocommit is off so that the statements and the xid query run in one transaction.
		// pg_current_xact_id must be read before the commit for the xid to be the one of these
		// changes.
		admin.setAutoCommit(false);
		try (Statement st = admin.createStatement()) {
			for (String s : sql) {
				st.execute(s);
			}
			ResultSet rs = st.executeQuery("select pg_current_xact_id()::text");
			rs.next();
			String xid = rs.getString(1);
			admin.commit();
			return xid;
		} finally {
			// Autocommit is restored even on failure. setUp runs
			// pg_create_logical_replication_slot on this connection, and PostgreSQL refuses to
			// create a slot in a transaction that has already written.
			admin.setAutoCommit(true);
		}
	}

	/** A table and a slot of the plugin made before a seed transaction; returns the seed's xid. */
	static String setUp(String table, String slot, String plugin) throws Exception {
		// The order matters. The old slot is dropped, then the table is made, then the slot, then
		// the seed. The slot then holds the seed insert as its first change, with nothing older.
		try (Statement st = admin.createStatement();
				PreparedStatement drop = admin.prepareStatement("select pg_drop_replication_slot(slot_name) from pg_replication_slots where slot_name = ?");
				PreparedStatement create = admin.prepareStatement("select pg_create_logical_replication_slot(?, ?)")) {
			drop.setString(1, slot);
			drop.execute();
			// The name is pasted in as given, so a mixed-case table must arrive already
			// double-quoted, as "CdcItems" does.
			st.execute("drop table if exists public." + table);
			st.execute("create table public." + table + " (id int primary key, name text, price numeric(8,2), ok boolean)");
			create.setString(1, slot);
			create.setString(2, plugin);
			create.execute();
		}
		return tx("insert into public." + table + " values (0, 'seed', 0, false)");
	}

	/** Reads the changes of the SELECT through the connector, past the checkpoint xid. */
	static List<List<Object>> read(PgsqlCdcConnector cdc, DataSource source, String select, String checkpoint) throws Exception {
		Connection cnx = source.openConnection(new QueryCommand(TextCodec.encode(select), 1));
		FilterList xids = new FilterList();
		// A null checkpoint is passed through as a null xid parameter, and the read then starts
		// from the oldest pending change.
		xids.add(new Param("xid", java.sql.Types.VARCHAR, checkpoint));
		Table changes = cdc.readChanges(cnx, xids);
		List<List<Object>> rows = new ArrayList<>();
		while (changes.next()) {
			List<Object> row = new ArrayList<>();
			for (int i = 0; i < changes.getColumnCount(); i++) {
				row.add(changes.getValue(i));
			}
			rows.add(row);
		}
		changes.close();
		return rows;
	}

	@Test
	void testDecodingChangesInOrder() throws Exception {
		String seed = setUp("\"CdcItems\"", "seldalor_td", "test_decoding");
		String x1 = tx("insert into public.\"CdcItems\" values (1, 'it''s', 1.5, true), (2, null, 2, false)");
		String x2 = tx("update public.\"CdcItems\" set name = 'z' where id = 1");
		String x3 = tx("delete from public.\"CdcItems\" where id = 2");
		// A second table changed in its own transaction. Its changes must not show up in the
		// CdcItems read.
		tx("create table if not exists public.cdc_other (id int)", "insert into public.cdc_other values (9)");
		DataSource source = new JdbcDataSource(URL, login());
		PgsqlCdcConnector cdc = new PgsqlCdcConnector(source, "seldalor_td", null);

		assertEquals(seed, cdc.getBeginXid(null, "public", "CdcItems"));
		// changes came after the seed: a checkpoint there is behind, one at the last of them is not
		assertEquals(CheckpointResult.BEHIND, cdc.compareCheckpoint(null, "public", "CdcItems", seed));
		assertEquals(CheckpointResult.OK, cdc.compareCheckpoint(null, "public", "CdcItems", cdc.getEndXid(null, "public", "CdcItems")));
		assertEquals(CheckpointResult.BEHIND, cdc.compareCheckpoint(null, "public", "CdcItems", null));
		// Past the seed: the mixed-case table's changes only, with all columns, the xid and the kind.
		assertEquals(Arrays.asList(
				Arrays.asList(1, "it's", new BigDecimal("1.50"), true, x1, "INSERT"),
				Arrays.asList(2, null, new BigDecimal("2.00"), false, x1, "INSERT"),
				Arrays.asList(1, "z", new BigDecimal("1.50"), true, x2, "UPDATE"),
				Arrays.asList(2, null, null, null, x3, "DELETE")),
				read(cdc, source, "SELECT * FROM public.\"CdcItems\"", seed));
		// Release consumes only commits older than five days: the fresh changes stay in the slot.
		cdc.release(null, "public", "CdcItems", x3);
		// Begin is still the seed, so release took nothing out of the slot.
		assertEquals(seed, cdc.getBeginXid(null, "public", "CdcItems"));
		source.disconnect();
	}

	@Test
	void wal2jsonChangesInOrder() throws Exception {
		String seed = setUp("cdc_json", "seldalor_wj", "wal2json");
		// The value carries a double quote and a backslash to exercise wal2json's JSON escaping.
		// The same transaction also updates the seed row (id 0), so x1 owns two changes on
		// different rows.
		String x1 = tx("insert into public.cdc_json values (1, 'q\"\\x', 3.25, null)", "update public.cdc_json set name = 'r' where id = 0");
		String x2 = tx("delete from public.cdc_json where id = 1");
		DataSource source = new JdbcDataSource(URL, login());
		PgsqlCdcConnector cdc = new PgsqlCdcConnector(source, "seldalor_wj", null);

		assertEquals(seed, cdc.getBeginXid(null, "public", "cdc_json"));
		assertEquals(x2, cdc.getEndXid(null, "public", "cdc_json"));
		// Named columns in their asked order, a column the table lacks stays null in its place.
		assertEquals(Arrays.asList(
				Arrays.asList("q\"\\x", 1, null, x1, "INSERT"),
				Arrays.asList("r", 0, null, x1, "UPDATE"),
				Arrays.asList(null, 1, null, x2, "DELETE")),
				read(cdc, source, "SELECT name, id, missing FROM public.cdc_json", seed));
		// Without a checkpoint the read takes every pending change, the seed's too.
		assertEquals(4, read(cdc, source, "SELECT * FROM public.cdc_json", null).size());
		cdc.release(null, "public", "cdc_json", x2);
		assertEquals(x2, cdc.getEndXid(null, "public", "cdc_json"));
		source.disconnect();
	}

	@Test
	void numericScaleTableNamesAndUnchangedToast(@TempDir Path dir) throws Exception {
		// wal2json keeps the scale of a numeric(8,2)
		String seed = setUp("cdc_num", "seldalor_wn", "wal2json");
		// 100 and 0 are written without decimals but must come back as 100.00 and 0.00.
		// BigDecimal.equals compares the scale too, so "100" would fail.
		String x = tx("insert into public.cdc_num values (1, 'a', 100, true), (2, 'b', 1.5, true), (3, 'c', 0, true)");
		DataSource source = new JdbcDataSource(URL, login());
		assertEquals(Arrays.asList(Arrays.asList(new BigDecimal("100.00"), x, "INSERT"), Arrays.asList(new BigDecimal("1.50"), x, "INSERT"),
				Arrays.asList(new BigDecimal("0.00"), x, "INSERT")),
				read(new PgsqlCdcConnector(source, "seldalor_wn", null), source, "SELECT price FROM public.cdc_num", seed));

		// test_decoding: the changes of v6_a alone (not v6xa's), into a cache; an update that leaves
		// a TOASTed value untouched keeps it there
		seed = setUp("v6_a", "seldalor_v6", "test_decoding");
		// 1000 md5 hex strings of 32 characters each make a 32000-character name, the length
		// checked below.
		tx("insert into public.v6_a values (1, (select string_agg(md5(i::text), '') from generate_series(1, 1000) i), 1, true)");
		// With a LIKE pattern, the underscore of v6_a would also match v6xa. The changes of this
		// table must stay out of the cache.
		tx("drop table if exists public.v6xa", "create table public.v6xa (id int)", "insert into public.v6xa values (7)");
		ConnectionContext conn = new ConnectionContext("CacheLocation=" + dir.resolve("cdc.db"));
		PgsqlCdcConnector cdc = new PgsqlCdcConnector(source, "seldalor_v6", null);
		conn.replicate("CACHE V6 SELECT * FROM public.v6_a", source, cdc, seed);
		// The checkpoint is taken after the first replication, so the second run applies only the
		// price update.
		String checkpoint = cdc.getEndXid(null, "public", "v6_a");
		// Only price changes, so test_decoding does not repeat the large name in this update. The
		// cache must keep the 32000 characters it already holds.
		tx("update public.v6_a set price = 2 where id = 1");
		conn.replicate("CACHE V6 SELECT * FROM public.v6_a", source, cdc, checkpoint);
		try (java.sql.Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cdc.db"));
				ResultSet rs = c.createStatement().executeQuery("select id, length(name), price from V6")) {
			assertTrue(rs.next());
			assertEquals(Arrays.asList(1, 32000, 2.0), Arrays.asList(rs.getInt(1), rs.getInt(2), rs.getDouble(3)));
			assertFalse(rs.next());
		}
		source.disconnect();
	}

	@Test
	void missingSlotTableOrPluginFails() throws Exception {
		DataSource source = new JdbcDataSource(URL, login());
		// The slot does not exist, so no plugin is found for it.
		InfoException e = assertThrows(InfoException.class, () -> new PgsqlCdcConnector(source, "seldalor_none", null).getBeginXid(null, "public", "t"));
		assertEquals("The decoding plugin of slot cannot be empty", e.getMessage());

		// The slot is real but uses a plugin the connector does not decode.
		setUp("cdc_err", "seldalor_po", "pgoutput");
		e = assertThrows(InfoException.class, () -> new PgsqlCdcConnector(source, "seldalor_po", null).getBeginXid(null, "public", "cdc_err"));
		assertEquals("Unsupported decoding plugin: pgoutput", e.getMessage());

		setUp("cdc_err", "seldalor_er", "test_decoding");
		PgsqlCdcConnector cdc = new PgsqlCdcConnector(source, "seldalor_er", null);
		e = assertThrows(InfoException.class, () -> read(cdc, source, "SELECT * FROM public.cdc_nosuch", null));
		assertEquals("The table public.cdc_nosuch does not exist.", e.getMessage());
		// An empty slot name is rejected before any lookup.
		e = assertThrows(InfoException.class, () -> new PgsqlCdcConnector(source, "", null).getBeginXid(null, "public", "cdc_err"));
		assertEquals("The 'LogicalReplicationSlot' property cannot be empty", e.getMessage());
		source.disconnect();
	}
}
