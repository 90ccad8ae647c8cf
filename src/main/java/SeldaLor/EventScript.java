package SeldaLor;

/**
 * The script that runs for an event: it gets the event's parameters and writes its output items.
 */
public interface EventScript {
	public void run(ParamSet input, OutputHandler output) throws Exception;
}
