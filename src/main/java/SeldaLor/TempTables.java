package SeldaLor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The temp tables of the process: in-memory tables by name, which statements create for their
 * run and drop when they are done.
 */
public class TempTables {
	private static final ConcurrentHashMap<String, Table> TABLES = new ConcurrentHashMap<>();
	private static final AtomicLong COUNTER = new AtomicLong();

	/** A name of its own for the owner's temp table, made of the owner's hash, the time and a counter. */
	public static String createTempTableName(Object owner, Calendar time) {
		return "temp_" + Integer.toHexString(System.identityHashCode(owner)) + "_" + time.getTime() + "_" + COUNTER.incrementAndGet();
	}

	/** Creates the table empty; an existing one is replaced when replace is set, else kept. */
	public static Table createTable(String name, boolean replace) {
		if (replace) {
			Table t = new Table();
			TABLES.put(PlatformUtil.normalize(name), t);
			return t;
		}
		return TABLES.computeIfAbsent(PlatformUtil.normalize(name), k -> new Table());
	}

	public static Table getTable(String name) {
		return TABLES.get(PlatformUtil.normalize(name));
	}

	public static boolean dropTable(String name) {
		return TABLES.remove(PlatformUtil.normalize(name)) != null;
	}

	/** Drops a temp table a statement of the database made (the temp tables of all databases live here). */
	public static boolean drop(Database database, String name) {
		return dropTable(name);
	}

	/** Drops a temp table a statement of the connection made. */
	public static boolean drop(Connection connection, String name) {
		return dropTable(name);
	}

	/** A temp table's rows as a result set, or an error naming a table that does not exist. */
	public static BaseResultSet select(Connection connection, QualifiedName name) throws InfoException {
		Table t = getTable(name.getName());
		if (t == null) {
			throw new InvalidRequestException("The temporary table " + name.getName() + " does not exist.");
		}
		try {
			t.moveTo(-1);
		} catch (Exception e) {
			throw new InvalidRequestException(e);
		}
		return new ColumnResultSet(connection, t);
	}
}
