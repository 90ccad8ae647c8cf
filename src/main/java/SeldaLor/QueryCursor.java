package SeldaLor;

/**
 * A cursor over the rows of a SELECT the engine runs; it runs the query on the first read, stops
 * after the most rows the options allow, and fails once the query is cancelled.
 */
public abstract class QueryCursor implements ExecResult {
	private final DataSource source;
	private final DataAccess access;
	private final ExecOptions options;
	private final CancellationFlag flag;
	private Table table;
	private int read;

	protected QueryCursor(DataSource source, DataAccess access, ExecOptions options, CancellationFlag flag) {
		this.source = source;
		this.access = access;
		// Null options or a null flag get fresh defaults, so the methods below never check for
		// null.
		this.options = options == null ? new ExecOptions() : options;
		this.flag = flag == null ? new CancellationFlag() : flag;
	}

	/** The SELECT the cursor reads. */
	protected abstract BaseElement getQuery();

	public DataSource getSource() {
		return source;
	}

	private Table open() throws Exception {
		// The query runs once, on the first call of any reader (getColumns included). Later calls
		// reuse the table.
		if (table == null) {
			Command command = new Command(new SqlSource(getQuery()), 1);
			Connection conn = access.createCommand(command);
			table = access.executeQuery(conn, options.getParameters(), options.getPageSize());
		}
		return table;
	}

	@Override
	public Column[] getColumns() throws Exception {
		return open().getColumns();
	}

	@Override
	public boolean next() throws Exception {
		// The cancel check comes before the row limit, so a cancelled cursor fails even after
		// reaching the limit.
		flag.check();
		// A limit of 0 or less means no limit. With a limit of 10, the 11th call returns false
		// without reading the table.
		if (options.getMaxRows() > 0 && read >= options.getMaxRows()) {
			return false;
		}
		boolean more = open().next();
		if (more) {
			// Only rows actually returned count toward the limit.
			read++;
		}
		return more;
	}

	@Override
	public Object getValue(int column) throws Exception {
		return open().getValue(column);
	}

	@Override
	public void close() throws Exception {
		// A cursor never read has no table, and closing it runs nothing.
		if (table != null) {
			table.close();
		}
	}
}
