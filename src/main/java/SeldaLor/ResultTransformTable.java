package SeldaLor;

import java.sql.Timestamp;

/**
 * The outermost layer of a cached result: it notes the greatest value of the version column
 * (options.versionColumn) over the rows read, which the run reports as its LAST_RECORD_MAX_TIME;
 * in soft-delete mode the source's deleted marker (options.flagColumn) becomes the cache's
 * deleted flag column.
 */
public class ResultTransformTable extends ResultWrapper {
	private final CacheOptions options;
	private final boolean softDelete;
	private Timestamp maxTime;

	public ResultTransformTable(Table inner, CacheOptions options, boolean softDelete) {
		super(inner);
		this.options = options;
		this.softDelete = softDelete;
	}

	@Override
	protected Column[] columns(Column[] innerColumns) {
		if (!softDelete || PlatformUtil.isNullOrEmpty(options.flagColumn)) {
			return innerColumns;
		}
		Column[] out = innerColumns.clone();
		for (int i = 0; i < out.length; i++) {
			if (options.flagColumn.equalsIgnoreCase(out[i].getName())) {
				out[i] = new Column(out[i]);
				out[i].setName(CacheStatement.DELETED_FLAG_COLUMN);
				out[i].setLabel(CacheStatement.DELETED_FLAG_COLUMN);
			}
		}
		return out;
	}

	@Override
	protected Object[] map(Object[] row) throws Exception {
		int v = PlatformUtil.isNullOrEmpty(options.versionColumn) ? -1 : inner.findColumn(options.versionColumn, null);
		if (v >= 0 && row[v] != null) {
			Object t = ValueConverter.convert(row[v], java.sql.Types.TIMESTAMP);
			if (t instanceof java.util.Date) {
				Timestamp ts = new Timestamp(((java.util.Date) t).getTime());
				if (maxTime == null || ts.after(maxTime)) {
					maxTime = ts;
				}
			}
		}
		return row;
	}

	/**
	 * The greatest version-column value of the rows read so far (null when none had one): the
	 * run's LAST_RECORD_MAX_TIME, under the name CacheStatement reads it by.
	 */
	public Timestamp getColumnNames() {
		return maxTime;
	}
}
