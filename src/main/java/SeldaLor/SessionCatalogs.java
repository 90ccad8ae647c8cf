package SeldaLor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The databases a session has opened: each opens its connection string once, when first used,
 * and stays open until the session ends. INFORMATION_SCHEMA is one of them, over the others.
 */
public class SessionCatalogs implements AutoCloseable {
  private final Session session;
  /**
   * Case-insensitive keys, so "Sales" and "sales" share one Schema and one connection.
   */
  private final Map<String, Schema> schemas = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /** One database of the session, with the engine connection opened for it. */
  public class Schema {
    private final String name;
    private ColumnFactory factory;
    private SchemaInstance instance;

    Schema(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /**
     * Synchronized, so concurrent first uses open only one connection.
     */
    public synchronized ColumnFactory getFactory() throws Exception {
      if (factory == null) {
        if (name.equalsIgnoreCase(InformationSchema.NAME)) {
          factory = new ColumnFactory(InformationSchema.NAME, new ExecModel(new InformationSchema(SessionCatalogs.this, session)));
        } else {
          Database db = session.getServer().databases.getDatabase(name);
          // A registered database named INFORMATION_SCHEMA is refused, so it cannot stand in for
          // the built-in one.
          if (db == null || InformationSchema.NAME.equalsIgnoreCase(db.getName())) {
            throw Messages.exception("RemotingException", "Unknown database '{0}'.", name);
          }
          // Opened under the registry's spelling of the name, not the requested one.
          factory = ColumnFactory.open(db.getName(), db.getConnectionString(), false);
          if (factory.getSource() != null) { // its stored procedures are listed in INFORMATION_SCHEMA.ROUTINES
            // An instance is made and registered only when the factory has a source; otherwise it
            // stays null.
            instance = new SchemaInstance(db.getName(), new RoutineCatalog(factory.getSource()));
            SessionInfo.of(session).instances.add(instance);
          }
        }
        // Both kinds of factory get the session.
        factory.setSession(session);
      }
      return factory;
    }

    synchronized void close() throws Exception {
      if (factory != null) {
        SessionInfo.of(session).instances.remove(instance);
        factory.close();
        // Reset, so a later getFactory opens the database again.
        factory = null;
      }
    }
  }

  SessionCatalogs(Session session) {
    this.session = session;
  }

  public synchronized Schema getSchema(String name) {
    // Creating a Schema connects nothing; the connection opens on the first getFactory.
    return schemas.computeIfAbsent(name, Schema::new);
  }

  /** The databases the session's user may use, INFORMATION_SCHEMA first. */
  public List<String> getDatabaseNames() {
    List<String> names = new ArrayList<>();
    names.add(InformationSchema.NAME);
    // Without a logged-in user, null is passed to databasesFor.
    String user = session.getState().user == null ? null : session.getState().user.getName();
    for (Database db : session.getServer().databases.databasesFor(user)) {
      names.add(db.getName());
    }
    return names;
  }

  @Override
  public synchronized void close() {
    for (Schema s : schemas.values()) {
      try {
        s.close();
      } catch (Exception e) {
        session.getServer().getLog().log(1, session.getConnectionId(), "Closing the database " + s.getName() + " failed: " + PlatformUtil.getErrorMessage(e));
      }
    }
    schemas.clear();
  }
}
