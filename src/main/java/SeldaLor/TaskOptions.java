package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options of an engine task: whether it goes to the source directly, and named values of type T.
 */
public class TaskOptions<T> {
	private boolean direct;
	/**
	 * Values keep their insertion order; setting a name again replaces its value, and an unset
	 * name reads as null.
	 */
	private final Map<String, T> values = new LinkedHashMap<>();

	public TaskOptions() {
	}

	public TaskOptions(boolean direct) {
		this.direct = direct;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public T get(String name) {
		return values.get(name);
	}

	public void set(String name, T value) {
		values.put(name, value);
	}
}
