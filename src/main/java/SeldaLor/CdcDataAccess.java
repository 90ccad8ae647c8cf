package SeldaLor;

/**
 * A data source read through its change data capture: the statements prepared on it name the
 * table and columns, and its executor reads that table's changes (CdcSource.readChanges) past the
 * xid given as the first parameter value (none: from the first pending change).
 */
public class CdcDataAccess extends ExecModel implements ExtendedDataAccess {
	private final CdcSource changes;

	public CdcDataAccess(DataSource source, CdcSource changes) {
		super(source);
		this.changes = changes;
	}

	@Override
	public DataAccessExecutor getExecutor() {
		return (connection, format) -> {
			FilterList xids = new FilterList();
			// Only the first parameter value is used, as the xid to read past. With no parameters,
			// reading starts at the first pending change.
			if (format != null && format.size() > 0) {
				xids.add(format.get(0));
			}
			return changes.readChanges(connection, xids);
		};
	}
}
