package SeldaLor;

import java.util.Hashtable;

/**
 * The host that events run in: an event names a script registered here, which runs with the
 * event's parameters and writes to the event's output. errorScript names the script that is told
 * about failed events ("" for none).
 */
public class ConnectionManager {
	public static String errorScript = "";

	private final Hashtable<String, EventScript> eventScripts = new Hashtable<String, EventScript>();

	public void registerEventScript(String name, EventScript script) {
		eventScripts.put(name.toLowerCase(), script);
	}

	public void runEvent(EventTask task) throws Exception {
		EventScript script = eventScripts.get(task.name.toLowerCase());
		if (script == null) {
			throw new InfoException("ScriptNotFound", "No script is registered for the event '" + task.name + "'.");
		}
		script.run(task.parameters, task.output);
	}
}
