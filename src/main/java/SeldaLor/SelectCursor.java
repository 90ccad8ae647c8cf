package SeldaLor;

/**
 * A cursor over a SELECT.
 */
public class SelectCursor extends QueryCursor {
	private final SelectElement select;

	public SelectCursor(DataSource source, DataAccess access, SelectElement select, ExecOptions options, CancellationFlag flag) {
		super(source, access, options, flag);
		this.select = select;
	}

	@Override
	protected BaseElement getQuery() {
		return (BaseElement) select;
	}
}
