package SeldaLor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of named values that a server answers from its own state (a session function or a
 * variable); names ignore case and keep the order they were put in.
 */
public class ParameterSource {
  /**
   * Holds the values under the first spelling of each name, in the order the names were first put.
   */
  private final Map<String, String> values = new LinkedHashMap<>();
  private final Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public void put(String name, String value) {
    // The first spelling put stays the key. put("Id", "1") then put("ID", "2") leaves one entry,
    // "Id" = "2", and size stays 1.
    String key = names.computeIfAbsent(name, n -> n);
    values.put(key, value);
  }

  /** The value put under the name, or null. */
  public String get(String name) {
    String key = names.get(name);
    // A name never put gives null. So does a name put with a null value; contains tells the two
    // apart.
    return key == null ? null : values.get(key);
  }

  public boolean contains(String name) {
    return names.containsKey(name);
  }

  public int size() {
    return values.size();
  }
}
