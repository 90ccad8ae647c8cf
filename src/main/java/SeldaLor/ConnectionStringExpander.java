package SeldaLor;

/**
 * Replaces %NAME% references in a connection string with the value of that environment variable
 * (or Java system property); unknown names stay as written.
 */
public class ConnectionStringExpander {
  public static String expand(String connectionString) {
    // Without any '%' there is nothing to replace, and null is returned as null.
    if (connectionString == null || connectionString.indexOf('%') < 0) {
      return connectionString;
    }
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < connectionString.length()) {
      int start = connectionString.indexOf('%', i);
      int end = start < 0 ? -1 : connectionString.indexOf('%', start + 1);
      // A lone '%' with no partner is copied as is, along with the rest.
      if (end < 0) {
        out.append(connectionString, i, connectionString.length());
        break;
      }
      String name = connectionString.substring(start + 1, end);
      // An environment variable wins over a system property of the same name; "%%" names nothing
      // and is kept.
      String value = name.isEmpty() ? null : System.getenv(name);
      if (value == null && !name.isEmpty()) {
        value = System.getProperty(name);
      }
      out.append(connectionString, i, start);
      if (value == null) {
        // Not a variable: keep the first '%' and look again from the second one.
        out.append('%');
        // Restarting at the second '%' lets it open a reference: "x%NOPE%HOME%" keeps "x%NOPE" and
        // replaces %HOME%.
        i = start + 1;
      } else {
        out.append(value);
        i = end + 1;
      }
    }
    return out.toString();
  }
}
