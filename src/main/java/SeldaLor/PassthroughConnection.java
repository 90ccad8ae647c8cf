package SeldaLor;

/**
 * The connection the engine opens for a command when the data source offers none of its own.
 */
public class PassthroughConnection implements ExecRequest {
	private final DateContext context;
	private final Command command;
	private boolean closed;
	/**
	 * Null until setOptions runs, so getExecutionOptions returns null before that.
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

	public PassthroughConnection(DateContext context, Command command) {
		this.context = context;
		this.command = command;
	}

	public DateContext getContext() {
		return context;
	}

	@Override
	public Command getCommand() {
		return command;
	}

	@Override
	public boolean isDirect() {
		return false;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Only sets the flag, so repeated calls change nothing and nothing else is released.
		closed = true;
	}
}
