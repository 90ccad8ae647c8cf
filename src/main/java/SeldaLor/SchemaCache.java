package SeldaLor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The columns of the source's tables, read once per source and table.
 */
public final class SchemaCache {
	private static final Map<DataSource, Map<String, Table>> CACHE = new WeakHashMap<>();

	private SchemaCache() {
	}

	/** The table's columns (as an empty table); fails when the source does not know the table. */
	public static Table getTable(SourceProperties properties, String name) throws InfoException {
		DataSource source = properties == null ? null : properties.getDataSource();
		if (source == null || name == null) {
			throw ErrorFactory.create("QueryException", "The table [{0}] has no known columns.", name);
		}
		String key = name.toLowerCase(Locale.ROOT);
		synchronized (CACHE) {
			Table t = CACHE.computeIfAbsent(source, s -> new HashMap<>()).get(key);
			if (t != null) {
				return t;
			}
		}
		Column[] columns;
		try {
			columns = source.getColumns(null, null, name);
		} catch (Exception e) {
			throw ErrorFactory.create("QueryException", "The columns of [{0}] cannot be read: {1}", name, ErrorFactory.getMessage(e));
		}
		if (columns == null) {
			throw ErrorFactory.create("QueryException", "The table [{0}] has no known columns.", name);
		}
		Table t = new TableDef(columns);
		synchronized (CACHE) {
			Map<String, Table> tables = CACHE.get(source);
			if (tables != null) {
				tables.put(key, t);
			}
		}
		return t;
	}

	/** Forgets what was read from the source (after its tables change). */
	public static void clear(DataSource source) {
		synchronized (CACHE) {
			CACHE.remove(source);
		}
	}
}
