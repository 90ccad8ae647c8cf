package SeldaLor;

import java.util.Hashtable;

/**
 * Splits a connection string "Key=Value;Key2='a;b'" into its properties. A value may be quoted
 * with ' or " (a doubled quote stands for itself) or enclosed in braces; keys and unquoted
 * values are trimmed, and a later key replaces an earlier one.
 */
public class ConnectionStringParser {
  public static Hashtable<String, String> parse(String connectionString) {
    Hashtable<String, String> props = new Hashtable<>();
    if (connectionString == null) {
      return props;
    }
    String s = connectionString;
    int i = 0;
    int n = s.length();
    while (i < n) {
      int eq = s.indexOf('=', i);
      int semi = s.indexOf(';', i);
      // A part with no '=' before its ';' is skipped: "Flag;A=1" gives only A.
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        // A part without '=' carries no property.
        i = semi < 0 ? n : semi + 1;
        continue;
      }
      // Keys keep their case, so "a=1;A=2" gives two entries.
      String key = s.substring(i, eq).trim();
      int j = eq + 1;
      while (j < n && Character.isWhitespace(s.charAt(j))) {
        j++;
      }
      StringBuilder value = new StringBuilder();
      // A quoted or braced value is kept as written, untrimmed; an unclosed one runs to the end of
      // the string.
      if (j < n && (s.charAt(j) == '\'' || s.charAt(j) == '"' || s.charAt(j) == '{')) {
        char close = s.charAt(j) == '{' ? '}' : s.charAt(j);
        j++;
        while (j < n) {
          char c = s.charAt(j);
          if (c == close) {
            // A doubled closing mark is one literal mark: "{a}}b}" gives "a}b".
            if (j + 1 < n && s.charAt(j + 1) == close) {
              value.append(c);
              j += 2;
              continue;
            }
            j++;
            break;
          }
          value.append(c);
          j++;
        }
        // Text between the closing mark and the next ';' is dropped: "A='x;y' junk;B=2" gives
        // A="x;y" and B="2".
        int end = s.indexOf(';', j);
        i = end < 0 ? n : end + 1;
      } else {
        int end = s.indexOf(';', j);
        value.append(s, j, end < 0 ? n : end);
        i = end < 0 ? n : end + 1;
        String trimmed = value.toString().trim();
        value.setLength(0);
        value.append(trimmed);
      }
      // A part with an empty key such as "=v" adds no property.
      if (!key.isEmpty()) {
        props.put(key, value.toString());
      }
    }
    return props;
  }
}
