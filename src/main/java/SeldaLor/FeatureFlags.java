package SeldaLor;

import java.util.EnumMap;
import java.util.Map;

/**
 * The features switched on or off; current is the set in use.
 */
public class FeatureFlags {
	/**
	 * Shared by every caller, so replacing it switches the flags for the whole process.
	 */
	public static FeatureFlags current = new FeatureFlags();

	private final Map<Feature, Boolean> flags = new EnumMap<>(Feature.class);

	public void setEnabled(Feature feature, boolean enabled) {
		flags.put(feature, enabled);
	}

	/**
	 * A feature that was never set gives defaultValue, not false.
	 */
	public boolean isEnabled(Feature feature, boolean defaultValue) {
		Boolean v = flags.get(feature);
		return v == null ? defaultValue : v;
	}
}
