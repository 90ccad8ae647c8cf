package SeldaLor;

/**
 * A source column and the name it has in the cache table; or, for a write whose rows come from a
 * result set (a #temp table), the columns written (columns, also columnNames) and the positions of
 * their values in the result set (indexes, also columnIndexes).
 */
public class ColumnMapping {
	private final String sourceName;
	private final String cacheName;
	public String[] columns = new String[0];
	public int[] indexes = new int[0];
	/**
	 * These start as the same arrays as columns and indexes. map reassigns all four together; any
	 * other code that replaces columns or indexes must reassign these as well.
	 */
	public String[] columnNames = columns;
	public int[] columnIndexes = indexes;

	public ColumnMapping(String sourceName, String cacheName) {
		this.sourceName = sourceName;
		this.cacheName = cacheName;
	}

	/**
	 * The columns an INSERT writes to the table (entries) and, for each, the position in the result
	 * set of the source column at the same place (sourceEntries). A column the table lacks, or a
	 * source column the result set lacks, is an error.
	 */
	public ColumnMapping(BaseResultSet rows, CacheMap<CacheEntry> sourceEntries, CacheMap<CacheEntry> entries, QualifiedName table,
			ConnectionContext connection) throws InfoException {
		this.sourceName = table.getName();
		this.cacheName = null;
		Column[] targets = connection.getTableColumns(table.getName());
		// The counts are checked first because source entry i feeds target entry i.
		if (sourceEntries.size() != entries.size()) {
			throw new InvalidRequestException("The source gives " + sourceEntries.size() + " columns for " + entries.size() + " columns of " + table.getName() + ".");
		}
		map(rows, entries, sourceEntries);
		for (String c : columns) {
			// Checked after map, so a source column missing from the rows is reported before a
			// target column missing from the table. The target is matched by name or label,
			// ignoring case.
			if (new ColumnLookup(targets).find(c) == null) {
				throw new InvalidRequestException("The table " + table.getName() + " has no column " + c + ".");
			}
		}
	}

	/** The columns an UPDATE of the entity writes, each read from the result set column of its name; with none given, every column of the result set. */
	public ColumnMapping(BaseResultSet rows, String entityName, CacheMap<CacheEntry> entries, Options options, ConnectionContext settings)
			throws InfoException {
		this.sourceName = entityName;
		this.cacheName = null;
		// A null or empty entry list means every column of the result set, each under its own
		// name.
		if (entries == null || entries.isEmpty()) {
			entries = new CacheMap<>();
			for (String n : rows.getColumnNames()) {
				entries.add(new NamedColumn(n));
			}
		}
		// The same entries serve as targets and sources, so each column is read from the result
		// set column of its own name.
		map(rows, entries, entries);
	}

	private void map(BaseResultSet rows, CacheMap<CacheEntry> targets, CacheMap<CacheEntry> sources) throws InfoException {
		// Both arrays take the targets' size and pair by position.
		columns = new String[targets.size()];
		indexes = new int[targets.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = name(targets.get(i));
			// A position of -1 means the rows lack the column; the first such column throws.
			indexes[i] = rows.findColumn(name(sources.get(i)));
			if (indexes[i] < 0) {
				throw new InvalidRequestException("The source rows have no column " + name(sources.get(i)) + ".");
			}
		}
		columnNames = columns;
		columnIndexes = indexes;
	}

	private static String name(CacheEntry c) {
		// An assignment is named by its qualified column name; any other entry uses getName.
		return c instanceof ColumnAssignment ? ((ColumnAssignment) c).getColumnName() : c.getName();
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getCacheName() {
		return cacheName;
	}
}
