package SeldaLor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The parameters of a statement, in order; found by position or by name (with or without a
 * leading @ or :, ignoring case).
 */
public class ParamList implements Iterable<Param> {
	private final List<Param> items = new ArrayList<>();

	public void add(Param p) {
		items.add(p);
	}

	public Param get(int index) {
		return items.get(index);
	}

	/** The parameter of that name, or null. */
	public Param get(String name) {
		String n = strip(name);
		for (Param p : items) {
			// Names match after stripping, so "@id", ":ID" and "id" are the same; the first one
			// added wins.
			if (n != null && n.equalsIgnoreCase(strip(p.getName()))) {
				return p;
			}
		}
		return null;
	}

	/** The value of the ?-marker of that position (from 1): the parameter named so, else the one at that place. */
	public Param getMarker(int index) {
		// A parameter named "2" is taken before the one at place 2.
		Param p = get(String.valueOf(index));
		// Positions out of range give null.
		if (p == null && index >= 1 && index <= items.size()) {
			p = items.get(index - 1);
		}
		return p;
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	private static String strip(String name) {
		// Only one leading character is removed: "@@x" becomes "@x".
		return name != null && (name.startsWith("@") || name.startsWith(":")) ? name.substring(1) : name;
	}

	@Override
	public Iterator<Param> iterator() {
		return items.iterator();
	}
}
