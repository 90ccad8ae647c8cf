package SeldaLor;

import java.sql.Timestamp;

/**
 * The outermost layer of a cached result: it notes the greatest value of the version column
 * (options.versionColumn) over the rows read, which the run reports as its LAST_RECORD_MAX_TIME;
 * in soft-delete mode the source's deleted marker (options.flagColumn, or the kind of change of
 * a change feed: DELETE) becomes the cache's deleted flag column.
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

	/** The source's deleted marker: options.flagColumn, else the kind of change of a change feed (CdcResult). */
	private int markerColumn(Column[] innerColumns) {
		String marker = PlatformUtil.isNullOrEmpty(options.flagColumn) ? CdcResult.OPERATION_COLUMN : options.flagColumn;
		// Without soft delete there is never a marker, so the columns and the rows pass through
		// unchanged.
		for (int i = 0; softDelete && i < innerColumns.length; i++) {
			if (marker.equalsIgnoreCase(innerColumns[i].getName())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected Column[] columns(Column[] innerColumns) {
		int m = markerColumn(innerColumns);
		if (m < 0) {
			return innerColumns;
		}
		// The inner columns are cloned, so only this layer sees the renamed column. It keeps the
		// marker's position.
		Column[] out = innerColumns.clone();
		out[m] = new Column(out[m].getTableName(), CacheStatement.DELETED_FLAG_COLUMN, java.sql.Types.BOOLEAN);
		return out;
	}

	@Override
	protected Object[] map(Object[] row) throws Exception {
		// The version column is looked up in the inner columns on each row.
		int v = PlatformUtil.isNullOrEmpty(options.versionColumn) ? -1 : inner.findColumn(options.versionColumn, null);
		if (v >= 0 && row[v] != null) {
			// A value that does not convert to a date is left out of the maximum.
			Object t = ValueConverter.convert(row[v], java.sql.Types.TIMESTAMP);
			if (t instanceof java.util.Date) {
				Timestamp ts = new Timestamp(((java.util.Date) t).getTime());
				// Only a strictly later time replaces the maximum.
				if (maxTime == null || ts.after(maxTime)) {
					maxTime = ts;
				}
			}
		}
		int m = markerColumn(inner.getColumns());
		if (m >= 0) {
			// A change-feed marker is true only for "DELETE" in any case. A flag column is read as
			// a boolean, and a value that can't be read counts as false.
			boolean change = CdcResult.OPERATION_COLUMN.equalsIgnoreCase(inner.getColumns()[m].getName()) && PlatformUtil.isNullOrEmpty(options.flagColumn);
			row[m] = change ? "DELETE".equalsIgnoreCase(String.valueOf(row[m])) : PlatformUtil.parseBoolean(row[m], false);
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
