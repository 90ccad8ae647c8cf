package SeldaLor;

/**
 * A source result with the columns the cache table gets: a mapped column takes the cache name of
 * its mapping, and (unless the SELECT chose its own columns) a column the source table describes
 * takes its type, size and key flag from there. The rows are not changed.
 */
public class CacheUpdateTable extends ResultWrapper {
	private final ColumnCache columnCache;
	private final CacheMap<ColumnMapping> mappings;
	private final CacheOptions options;
	private final boolean manualSelect;

	public CacheUpdateTable(Table inner, ColumnCache columnCache, CacheMap<ColumnMapping> mappings, CacheOptions options, boolean manualSelect) {
		super(inner);
		this.columnCache = columnCache;
		this.mappings = mappings;
		this.options = options;
		this.manualSelect = manualSelect;
	}

	@Override
	protected Column[] columns(Column[] innerColumns) {
		Column[] out = new Column[innerColumns.length];
		for (int i = 0; i < out.length; i++) {
			Column src = innerColumns[i];
			// The source table's description is skipped when the SELECT chose its own columns or
			// there is no ColumnCache. The result's column is then used as is.
			Column known = manualSelect || columnCache == null ? null : columnCache.getColumn(src.getName());
			Column c = new Column(known != null ? known : src);
			// Label and table name always come from the result, even when the type and key come
			// from the source description.
			c.setLabel(src.getLabel());
			c.setTableName(src.getTableName());
			if (mappings != null) {
				for (ColumnMapping m : mappings) {
					// The match ignores case, and every mapping is checked, so when two mappings
					// share a source name the last one wins.
					if (m.getSourceName().equalsIgnoreCase(src.getName())) {
						c.setName(m.getCacheName());
						c.setLabel(m.getCacheName());
					}
				}
			}
			// a table cached without a primary key keeps no key columns
			if (options != null && options.cacheMode == 1) {
				c.setKey(false);
			}
			out[i] = c;
		}
		return out;
	}
}
