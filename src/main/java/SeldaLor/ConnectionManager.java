package SeldaLor;

import java.util.Hashtable;

/**
 * The host that events run in: an event names a script registered here or, failing that, a
 * script of the manager's endpoint connection, which the script engine runs; it runs with the
 * event's parameters and writes to the event's output. errorScript names the script that is told
 * about failed events ("" for none).
 */
public class ConnectionManager {
	/**
	 * The name stays "" when no script is to hear about failed events.
	 */
	public static String errorScript = "";

	private final Hashtable<String, EventScript> eventScripts = new Hashtable<String, EventScript>();

	public void registerEventScript(String name, EventScript script) {
		// Names are stored lowercased, so event lookup ignores case.
		eventScripts.put(name.toLowerCase(), script);
	}

	/** The connection to the endpoint whose scripts the events run; a plain manager has none. */
	public ServiceConnection getConnection() {
		// With no connection, runEvent runs only registered scripts; a manager with an endpoint
		// returns its connection here.
		return null;
	}

	public void runEvent(EventTask task) throws Exception {
		// A registered script wins over a script of the endpoint connection.
		EventScript script = eventScripts.get(task.name.toLowerCase());
		ServiceConnection connection = getConnection();
		if (script == null && connection != null) {
			connection.runEvent(task);
			return;
		}
		if (script == null) {
			// No registered script and no connection to ask.
			throw new InfoException("ScriptNotFound", "No script is registered for the event '" + task.name + "'.");
		}
		script.run(task.parameters, task.output);
	}
}
