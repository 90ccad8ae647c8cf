/*
 * Integration tests for the CACHE statement. A local StandIn server acts as the data source, and
 * each test reads the cache database directly over JDBC to check what the statement wrote. Every
 * test gets a new StandIn and a SQLite file under its temporary directory. The CDC and rename
 * tests also need a PostgreSQL server reached through PgsqlCdcTest, and the daemon test needs an
 * external client binary. CACHE returns a status table, read through status, with columns such as
 * AFFECTED_ROWS and LAST_RECORD_MAX_TIME.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CACHE statements from the SharePoint stand-in of stubs/ (on loopback) into a SQLite cache database. */
class CacheTest {
    /**
     * A new one is started before each test and stopped after it, so each test begins from the
     * server's initial tasks.
     */
    StandIn standIn;
    ConnectionContext conn;
    @TempDir
    Path dir;
    /**
     * JDBC URL that cached reads from; the daemon test points it at another database's cache.
     */
    String cacheUrl;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        Path db = dir.resolve("cache").resolve("sp.db");
        cacheUrl = "jdbc:sqlite:" + db;
        // CacheLocation points this connection's cache at the SQLite file behind cacheUrl.
        conn = new ConnectionContext("URL=" + standIn.base + "/sites/demo;AuthScheme=Basic;User=alice;Password='secret';CacheLocation=" + db);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.stop();
    }

    /** The rows of a query on the cache database, each as its values joined by '|'. */
    List<String> cached(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        // Parameters bind 1-based in the order given. Every value is read with getString, so a
        // COUNT(*) comes back as the text "12".
        try (java.sql.Connection c = DriverManager.getConnection(cacheUrl); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    List<String> v = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        v.add(rs.getString(i));
                    }
                    rows.add(String.join("|", v));
                }
            }
        }
        return rows;
    }

    Object status(Table t, String column) throws Exception {
        // The status values sit on row 0, and the column is looked up by name.
        t.moveTo(0);
        return t.getValue(t.findColumn(column, null));
    }

    @Test
    void cacheThenIncrementalRunThroughTheEngine() throws Exception {
        Table first = conn.executeQuery("CACHE TasksCache SELECT * FROM Tasks");
        // A first run with no bound copies all 12 tasks.
        assertEquals(12, ((Number) status(first, "AFFECTED_ROWS")).intValue());
        assertNull(status(first, "LAST_ERROR_MESSAGE"));
        // The newest modification time seen; the next run passes it as the bound for Modified > ?.
        Object maxTime = status(first, "LAST_RECORD_MAX_TIME");
        assertNotNull(maxTime);
        assertEquals(List.of("12"), cached("SELECT COUNT(*) FROM TasksCache"));
        assertEquals(List.of("Write spec|Open"), cached("SELECT Title, Status FROM TasksCache WHERE ID = ?", 1));

        // an item changes on the site; the next run reads only what changed since the last one
        ParamSet in = new ParamSet("_input");
        in.set("Table", "Tasks");
        in.set("ID", "1");
        in.set("Title", "Write the spec");
        // The MERGE goes through the provider's SYS_DATA script and changes item 1 on the server
        // only.
        conn.runScript("SYS_DATA.RSD", "MERGE", in, null);
        Table next = conn.executeQuery("CACHE TasksCache SELECT * FROM Tasks WHERE Modified > ?", maxTime);
        // Only the changed item is read. It replaces its row rather than adding one, so the count
        // stays 12.
        assertEquals(1, ((Number) status(next, "AFFECTED_ROWS")).intValue());
        assertEquals(List.of("12"), cached("SELECT COUNT(*) FROM TasksCache"));
        assertEquals(List.of("Write the spec|Open"), cached("SELECT Title, Status FROM TasksCache WHERE ID = ?", 1));

        // a truncating run with chosen columns replaces the rows; rename moves the table
        conn.executeQuery("CACHE TasksCache WITH TRUNCATE SELECT ID, Title FROM Tasks WHERE Status = ?", "Closed");
        List<String> closed = cached("SELECT ID FROM TasksCache ORDER BY ID");
        assertFalse(closed.isEmpty());
        // Fewer than 12 rows shows the earlier rows are gone.
        assertTrue(closed.size() < 12, closed.toString());
        // RENAME keeps the rows, checked by reading the same IDs under the new name.
        conn.executeQuery("CACHE RENAME TABLE TasksCache TO TasksOld");
        assertEquals(closed, cached("SELECT ID FROM TasksOld ORDER BY ID"));
    }

    @Test
    void namedTransactionsCommitOrRollBack() throws Exception {
        conn.executeQuery("CACHE BEGIN TRANSACTION 't1'");
        conn.executeQuery("CACHE Closed TRANSACTION 't1' SELECT ID, Title FROM Tasks WHERE Status = ?", "Closed");
        // After the rollback, sqlite_master has no table named Closed.
        conn.executeQuery("CACHE ROLLBACK 't1'");
        assertEquals(List.of("0"), cached("SELECT COUNT(*) FROM sqlite_master WHERE name = ?", "Closed"));

        conn.executeQuery("CACHE BEGIN 't2'");
        // Transaction names compare without regard to case, so 'T2' clashes with the open 't2'.
        Exception twice = assertThrows(Exception.class, () -> conn.executeQuery("CACHE BEGIN 'T2'"));
        assertTrue(twice.getMessage().contains("already open"), twice.getMessage());
        conn.executeQuery("CACHE Closed TRANSACTION 't2' SELECT ID, Title FROM Tasks WHERE Status = ?", "Closed");
        conn.executeQuery("CACHE COMMIT 't2'");
        assertFalse(cached("SELECT ID FROM Closed").isEmpty());
        // After COMMIT the transaction name no longer exists, so a second COMMIT fails.
        Exception unknown = assertThrows(Exception.class, () -> conn.executeQuery("CACHE COMMIT 't2'"));
        assertTrue(unknown.getMessage().contains("does not exist"), unknown.getMessage());
    }

    @Test
    void refusalsAndBadSettings() throws Exception {
        // A batch size of 0 is refused, and the message quotes the value.
        Exception batch = assertThrows(Exception.class, () -> conn.executeQuery("CACHE TasksCache WITH BatchSize = 0 SELECT * FROM Tasks"));
        assertTrue(batch.getMessage().contains("Invalid batch size: [0]"), batch.getMessage());
        // A subquery in FROM is not a supported cache source.
        Exception subquery = assertThrows(Exception.class, () -> conn.executeQuery("CACHE T SELECT * FROM (SELECT ID FROM Tasks) t"));
        assertTrue(subquery.getMessage().contains("Unsupported cache query"), subquery.getMessage());

        // the SharePoint provider supports replication (feature 128); a provider that does not is refused
        assertTrue(conn.supportsFeature(128));
        // This override answers false whenever the replication bit 128 is asked for, and true
        // otherwise.
        ConnectionContext noReplicate = new ConnectionContext(conn.getConnectionString()) {
            @Override
            public boolean supportsFeature(int features) {
                return (features & 128) == 0;
            }
        };
        Exception refused = assertThrows(Exception.class, () -> noReplicate.executeQuery("CACHE TasksCache SELECT * FROM Tasks"));
        assertTrue(refused.getMessage().contains("does not allow the \"CACHE\" operation"), refused.getMessage());

        // An empty CacheLocation leaves the connection with no cache database.
        ConnectionContext noCache = new ConnectionContext(conn.getConnectionString().replaceAll("CacheLocation=[^;]*", "CacheLocation="));
        Exception none = assertThrows(Exception.class, () -> noCache.executeQuery("CACHE TasksCache SELECT * FROM Tasks"));
        assertTrue(none.getMessage().contains("No cache database"), none.getMessage());
    }

    @Test
    void replicatesChangeDataCaptureWithSoftDeletes() throws Exception {
        java.sql.Connection pg = PgsqlCdcTest.open();
        try (pg; java.sql.Statement st = pg.createStatement();
                PreparedStatement slot = pg.prepareStatement("select pg_drop_replication_slot(slot_name) from pg_replication_slots where slot_name = ?")) {
            // Drops the slot in case an earlier run left it; the same statement runs again at the
            // end so the next run starts clean.
            slot.setString(1, "seldalor_cache");
            slot.execute();
            st.execute("drop table if exists public.cache_cdc");
            st.execute("create table public.cache_cdc (id int primary key, name text)");
            st.execute("select pg_create_logical_replication_slot('seldalor_cache', 'test_decoding')");
            st.execute("insert into public.cache_cdc values (0, 'seed')");
            st.execute("insert into public.cache_cdc values (1, 'one'), (2, 'two')");
            JdbcDataSource source = new JdbcDataSource(PgsqlCdcTest.URL, PgsqlCdcTest.login());
            PgsqlCdcConnector changes = new PgsqlCdcConnector(source, "seldalor_cache", null);
            // A null checkpoint makes this a full read: three rows, none flagged as deleted.
            Table first = conn.replicate("CACHE CdcCache SELECT * FROM public.cache_cdc", source, changes, null);
            assertEquals(3, ((Number) status(first, "AFFECTED_ROWS")).intValue());
            assertEquals(List.of("0|seed|0", "1|one|0", "2|two|0"), cached("SELECT id, name, " + CacheStatement.DELETED_FLAG_COLUMN + " FROM CdcCache ORDER BY id"));

            // the next run takes the changes past the last transaction read: a delete is flagged
            String checkpoint = changes.getEndXid(null, "public", "cache_cdc");
            st.execute("delete from public.cache_cdc where id = 1");
            st.execute("update public.cache_cdc set name = 'zwei' where id = 2");
            // a row inserted and then updated in the same run
            st.execute("insert into public.cache_cdc values (3, 'three')");
            st.execute("update public.cache_cdc set name = 'drei' where id = 3");
            conn.replicate("CACHE CdcCache SELECT * FROM public.cache_cdc", source, changes, checkpoint);
            // The deleted row stays, with flag 1. The others keep 0, and row 3 appears once
            // despite its insert and update.
            assertEquals(List.of("0|0", "1|1", "2|0", "3|0"), cached("SELECT id, " + CacheStatement.DELETED_FLAG_COLUMN + " FROM CdcCache ORDER BY id"));
            assertEquals(List.of("zwei"), cached("SELECT name FROM CdcCache WHERE id = ?", 2));
            // Row 3 holds the value from its last update.
            assertEquals(List.of("drei"), cached("SELECT name FROM CdcCache WHERE id = ?", 3));
            slot.execute();
            source.disconnect();
        }
    }

    @Test
    void deleteReadsTheSiteAndRemovesItsRowsFromTheCache() throws Exception {
        conn.executeQuery("CACHE TasksCache SELECT * FROM Tasks");
        // DELETE reads the matching row from the site and removes it from the cache only.
        Table deleted = conn.executeQuery("CACHE TasksCache DELETE FROM Tasks WHERE ID = ?", 2);
        assertEquals(1, ((Number) status(deleted, "AFFECTED_ROWS")).intValue());
        assertEquals(List.of(), cached("SELECT Title FROM TasksCache WHERE ID = ?", 2));
        assertEquals(List.of("11"), cached("SELECT COUNT(*) FROM TasksCache"));
        // The site still has the item.
        Table site = conn.executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 2);
        assertTrue(site.next());
        assertEquals("Review spec", site.getValue(0));
        // no cache table: nothing is read or removed
        Table none = conn.executeQuery("CACHE NoSuchCache DELETE FROM Tasks WHERE ID = ?", 3);
        assertEquals(0, ((Number) status(none, "AFFECTED_ROWS")).intValue());
    }

    @Test
    void noPrimaryCachesEveryRow() throws Exception {
        // With NOPRIMARY, all 12 rows are still cached.
        Table t = conn.executeQuery("CACHE NoKey WITH NOPRIMARY SELECT ID, Title FROM Tasks");
        assertEquals(12, ((Number) status(t, "AFFECTED_ROWS")).intValue());
        assertEquals(List.of("12"), cached("SELECT COUNT(*) FROM NoKey"));
    }

    @Test
    void renamesInAPostgreSqlCache() throws Exception {
        java.sql.Connection pg = PgsqlCdcTest.open();
        try (pg; java.sql.Statement st = pg.createStatement()) {
            st.execute("drop table if exists \"PgTasks\", \"PgTasksOld\"");
            // CacheConnection takes the place of CacheLocation and sends the cache to the
            // PostgreSQL server.
            ConnectionContext toPg = new ConnectionContext(conn.getConnectionString().replaceAll("CacheLocation=[^;]*",
                    "CacheConnection='" + PgsqlCdcTest.URL + "?user=seldalor_cdc&password=seldalor_cdc'"));
            toPg.executeQuery("CACHE PgTasks SELECT ID, Title FROM Tasks WHERE ID = ?", 3);
            toPg.executeQuery("CACHE RENAME TABLE PgTasks TO PgTasksOld");
            // The quoted name shows the table kept its mixed case.
            ResultSet rs = st.executeQuery("select \"Title\" from \"PgTasksOld\"");
            assertTrue(rs.next());
            assertEquals("Set up build", rs.getString(1));
            st.execute("drop table \"PgTasksOld\"");
        }
    }

    /** Through the daemon, a CACHE reads its SELECT's table from the database its name gives (into that database's cache), checked against the grants. */
    @Test
    void daemonCachesFromTheDatabaseTheSelectNames() throws Exception {
        // Skipped when the client binary is missing, since the daemon is driven through it.
        org.junit.jupiter.api.Assumptions.assumeTrue(new java.io.File("/usr/bin/mariadb").canExecute(), "mariadb-client is not installed");
        // A second server backs the database named other, which has its own cache file.
        StandIn second = new StandIn();
        DaemonEndToEndTest daemon = new DaemonEndToEndTest();
        try {
            Path ini = dir.resolve("daemon.ini");
            Path otherCache = dir.resolve("other.db");
            // The ini declares two users, two databases and the grants: sites for both users,
            // other for the first user only.
            java.nio.file.Files.writeString(ini, String.join("\n", "[users]", "alice=a1", "carol=c1", "[databases]", "sites=" + conn.getConnectionString(),
                "other=URL=" + second.base + "/sites/demo;AuthScheme=Basic;User=alice;Password=secret;CacheLocation=" + otherCache,
                "[acl]", "sites=alice,carol", "other=alice", ""));
            daemon.startDaemon("-f", ini.toString());
            // The UPDATE changes item 1 on the second server before the CACHE, run from within
            // sites, reads other.Tasks.
            String[] out = daemon.client("alice", "a1", "USE sites; UPDATE other.Tasks SET Title = 'Other one' WHERE ID = 1;"
                + " CACHE cc SELECT ID, Title FROM other.Tasks WHERE ID < 3");
            // out[0] is the client's exit status; out[1] is its output, shown if the assertion
            // fails.
            assertEquals("0", out[0], out[1]);
            // The rows land in the cache file of other, not in the one of sites.
            cacheUrl = "jdbc:sqlite:" + otherCache;
            assertEquals(List.of("1|Other one", "2|Review spec"), cached("SELECT ID, Title FROM cc ORDER BY ID"));
            String[] denied = daemon.client("carol", "c1", "USE sites; CACHE cc SELECT ID FROM other.Tasks");
            // The second user has no grant on other, so the daemon answers with error 1044.
            assertTrue(denied[1].contains("ERROR 1044"), denied[1]);
        } finally {
            // Stops the daemon and the second server even when an assertion fails.
            daemon.stopDaemon();
            second.stop();
        }
    }
}
