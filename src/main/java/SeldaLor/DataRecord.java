package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record a SharePoint service returns (an item, an attachment): named values in order, found
 * by name ignoring case.
 */
public class DataRecord {
	private final Map<String, String> values = new LinkedHashMap<>();

	public void setValue(String name, String value) {
		// Keys are lower-cased in the default locale so that lookups ignore case. A name differing
		// only in case replaces the value but keeps its first position.
		values.put(name.toLowerCase(), value);
	}

	public String getValue(String name) {
		return name == null ? null : values.get(name.toLowerCase());
	}

	public String getProperty(String name) {
		return getValue(name);
	}

	public boolean contains(String name) {
		return name != null && values.containsKey(name.toLowerCase());
	}

	public Map<String, String> getValues() {
		// This is the live map with lower-cased keys, so changes to it show in the record.
		return values;
	}
}
