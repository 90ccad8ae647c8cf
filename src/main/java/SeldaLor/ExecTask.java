package SeldaLor;

/**
 * A task of the engine: a command to run on behalf of an outer connection, with its options.
 */
public class ExecTask implements ExecRequest {
	private final Connection parent;
	private final Command command;
	@SuppressWarnings("rawtypes")
	private final TaskOptions options;
	private boolean closed;
	/**
	 * Null until setOptions is called.
	 */
	private ExecOptions execOptions;

	@Override
	public void setOptions(ExecOptions options) {
		this.execOptions = options;
	}

	@Override
	public ExecOptions getExecutionOptions() {
		return execOptions;
	}

	public ExecTask(Connection parent, Command command, @SuppressWarnings("rawtypes") TaskOptions options) {
		this.parent = parent;
		this.command = command;
		this.options = options;
	}

	@Override
	public Command getCommand() {
		return command;
	}

	/** The connection the task was made for, or null. */
	public Connection getParent() {
		return parent;
	}

	@SuppressWarnings("rawtypes")
	public TaskOptions getOptions() {
		return options;
	}

	@Override
	public boolean isDirect() {
		// Without task options the task is never direct.
		return options != null && options.isDirect();
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Only marks the task closed; nothing is released.
		closed = true;
	}
}
