package SeldaLor;

/**
 * A database the server offers: its name, the connection string it opens and the data source
 * version it reports. It decides the table-level privileges of the privilege checker.
 */
public class Database implements ExternalPrivilegeChecker {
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

  /** The rows of a temp table (#temp) statements on this database made. */
  public BaseResultSet select(QualifiedName table) throws InfoException {
    return TempTables.select(null, table);
  }

  /** Whether the user holds a grant for this database. */
  public boolean hasAccess(String user) {
    // For INFORMATION_SCHEMA an enabled account is enough; other databases need a matching grant.
    return registry.mayUse(user, name);
  }

  /** A grant for the database allows every table-level privilege on it. */
  @Override
  public boolean isGranted(String user, Privilege privilege) {
    // A null privilege is never granted. Any other privilege is granted exactly when the user has
    // access to the database, whatever its kind.
    return privilege != null && hasAccess(user);
  }
}
