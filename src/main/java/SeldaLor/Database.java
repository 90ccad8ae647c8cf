package SeldaLor;

/**
 * A database the server offers: its name, the connection string it opens and the data source
 * version it reports.
 */
public class Database {
  private final String name;
  private final String connectionString;
  private final String version;
  private final DatabaseRegistry registry;

  Database(DatabaseRegistry registry, String name, String connectionString, String version) {
    this.registry = registry;
    this.name = name;
    this.connectionString = connectionString;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public String getVersion() {
    return version;
  }

  /** Whether the user holds a grant for this database. */
  public boolean hasAccess(String user) {
    return registry.mayUse(user, name);
  }
}
