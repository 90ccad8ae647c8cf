package SeldaLor;

/**
 * One queued event: the script name, its parameters, where its output goes, the items written
 * after success or error, and where its outcome is kept.
 */
public class EventTask {
	public final String name;
	public final ParamSet parameters;
	public final OutputHandler output;
	public final ParamSet onSuccessParams;
	public final ParamSet onErrorParams;
	public final EventStore store;
	/**
	 * Volatile because another thread cancels the task while the runner reads the flag.
	 */
	volatile boolean cancelled = false;

	public EventTask(String name, ParamSet parameters, OutputHandler output,
			ParamSet onSuccessParams, ParamSet onErrorParams, EventStore store) {
		this.name = name;
		// Never null, so the runner can load the parameters directly.
		this.parameters = parameters == null ? new ParamSet() : parameters;
		// With no output, neither success nor error items are written.
		this.output = output;
		this.onSuccessParams = onSuccessParams;
		this.onErrorParams = onErrorParams;
		this.store = store;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
