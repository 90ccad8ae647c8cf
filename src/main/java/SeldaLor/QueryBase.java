package SeldaLor;

/**
 * A query answered by the engine itself (a system table, an information-schema view) over a
 * fixed column catalog: it is reset, executed into a table, and closed.
 */
public abstract class QueryBase {
	protected final Connection connection;
	protected final Column[] metadata;
	protected ExecOptions options = new ExecOptions();

	protected QueryBase(Connection connection, Column[] metadata) {
		this.connection = connection;
		// A null catalog becomes an empty array, so getMetadata never returns null.
		this.metadata = metadata == null ? new Column[0] : metadata;
	}

	public Column[] getMetadata() {
		return metadata;
	}

	public void setOptions(ExecOptions options) {
		// Null restores the default options rather than keeping the previous ones.
		this.options = options == null ? new ExecOptions() : options;
	}

	public abstract void reset() throws Exception;

	public abstract Table execute() throws Exception;

	public abstract void close() throws Exception;
}
