package SeldaLor;

/**
 * A cursor over all rows of a table.
 */
public class TableCursor extends QueryCursor {
	private final QualifiedName table;

	public TableCursor(DataSource source, DataAccess access, QualifiedName table, ExecOptions options, CancellationFlag flag) {
		super(source, access, options, flag);
		this.table = table;
	}

	@Override
	protected BaseElement getQuery() {
		// Returns a new reference to the whole table on each call.
		return new BaseReference(table);
	}
}
