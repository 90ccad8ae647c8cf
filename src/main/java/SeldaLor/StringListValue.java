/*
 * Pairs a name with a list of strings and delegates value lookups and array copies to ListUtil.
 * Identity depends on the name alone: equals compares names ignoring case and hashCode folds case
 * the same way, so the list plays no part. Instances made by fromArray carry null lists.
 */
package SeldaLor;

import java.util.List;

public final class StringListValue implements StringListProvider {
  private final String name;
  private final List<String> values;
  
  public StringListValue(String name, List<String> rawValue) {
    this.name = name;
    // The list is stored as given, so later changes by the caller show through.
    this.values = rawValue;
  }
  
  public static StringListValue[] fromArray(String[] rawValues) {
    if (rawValues != null) {
      StringListValue[] result = new StringListValue[rawValues.length];
      for(int i = 0; i < rawValues.length; i++) {
        result[i] = new StringListValue(rawValues[i], null);
      }
      return result;
    }
    
    // A null array gives null, not an empty array.
    return null;
  }
  
  public String getName() {
    return name;
  }

  @Override
  public String getValue(String key) {
    return ListUtil.findValue(values, key);
  }

  @Override
  public String[] getValues() {
    return ListUtil.toArray(values);
  }

  @Override
  public StringListValue clone() {
    // The clone refers to the same list object.
    return new StringListValue(this.name, this.values);
  }
  
  @Override
  public boolean equals(Object object) {
    if (object instanceof StringListValue) {
      StringListValue other = (StringListValue)object;
      return namesEqual(this.getName(), other.getName());
    }
    return false;
  }
  
  private boolean namesEqual(String first, String second) {
    if (first == null)
      return second == null;
    return first.equalsIgnoreCase(second);
  }
  
  @Override
  public int hashCode() {
    // Folds case per code point, as equalsIgnoreCase does, so equal names share a hash code.
    int hash = 0;
    // Example: "Ab" and "aB" both hash to 31 * 97 + 98 = 3105.
    if (name != null) {
      for (int i = 0; i < name.length(); i += Character.charCount(name.codePointAt(i)))
        hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(name.codePointAt(i)));
    }
    return hash;
  }
}
