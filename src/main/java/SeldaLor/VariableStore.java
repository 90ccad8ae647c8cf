package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One scope of server variables (global, session or user @variables). Names ignore case and may
 * be written with their @@ or @ prefix.
 */
public class VariableStore {
  public static final String VERSION = "version";
  public static final String VERSION_COMMENT = "version_comment";
  public static final String CHARACTER_SET_CLIENT = "character_set_client";
  public static final String CHARACTER_SET_RESULTS = "character_set_results";
  public static final String CHARACTER_SET_CONNECTION = "character_set_connection";

  /**
   * Keeps insertion order, which getValues shows.
   */
  private final Map<String, String> values = new LinkedHashMap<>();

  private static String key(String name) {
    String n = name == null ? "" : name.trim();
    while (n.startsWith("@")) {
      n = n.substring(1);
    }
    return n.toLowerCase();
  }

  /** The value, or null for an unknown name. */
  public String getValue(String name) {
    return values.get(key(name));
  }

  public void setValue(String name, String value) {
    values.put(key(name), value);
  }

  public boolean isKnown(String name) {
    return values.containsKey(key(name));
  }

  /**
   * The live map: changes made through it reach the store without the key normalizing.
   */
  public Map<String, String> getValues() {
    return values;
  }
}
