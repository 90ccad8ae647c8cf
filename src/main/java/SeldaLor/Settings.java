package SeldaLor;

import java.util.EnumMap;
import java.util.Map;

/**
 * SQL settings by key. Settings.current holds the process-wide values; an unset key gives null.
 */
public class Settings {
	/**
	 * One instance for the whole process; every access is synchronized.
	 */
	public static final Settings current = new Settings();

	private final Map<SettingKey, Object> values = new EnumMap<>(SettingKey.class);

	public synchronized Object get(SettingKey key) {
		return values.get(key);
	}

	/** Sets a value; null removes it. */
	public synchronized void set(SettingKey key, Object value) {
		// Removing the key makes get return null, the same as a key never set.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}
}
