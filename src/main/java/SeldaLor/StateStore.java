package SeldaLor;

import java.util.TreeMap;

/**
 * The values the jobs of one query keep between their runs (one run per page): counters by
 * name, matched without regard to case. Closing the store closes them.
 */
public class StateStore {
	private final TreeMap<String, Counter> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** The counter of that name, or null. */
	public Counter getCounter(String name) {
		return values.get(name);
	}

	public void put(String name, Counter value) {
		Counter old = values.put(name, value);
		// Replacing a counter closes the old one; putting the same counter again leaves it open.
		if (old != null && old != value) {
			old.close();
		}
	}

	public void close() {
		for (Counter c : values.values()) {
			c.close();
		}
		// The map is cleared so a second close closes nothing twice.
		values.clear();
	}
}
