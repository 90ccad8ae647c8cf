package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** The key values of the entities a write changed, in the order it changed them. */
public class ChangeTracker {
	/**
	 * Duplicates are kept, so a key added twice counts twice in size.
	 */
	private final List<String> keys = new ArrayList<>();

	public void add(String key) {
		keys.add(key);
	}

	public List<String> getKeys() {
		return keys;
	}

	public int size() {
		return keys.size();
	}
}
