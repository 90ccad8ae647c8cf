package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named entries a query processor registers and looks up (the prepared queries of the targets it
 * reads), kept in the order they were added; names are matched without regard to case.
 */
public class Registry<T> {
	private final Map<String, T> entries = new LinkedHashMap<>();

	public void register(String name, T entry) {
		// Names are lower-cased. A name that differs only in case replaces the entry but keeps its
		// first position, and a null name is allowed.
		entries.put(name == null ? null : name.toLowerCase(), entry);
	}

	public T get(String name) {
		return entries.get(name == null ? null : name.toLowerCase());
	}
}
