package SeldaLor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's databases, user accounts and access grants; the account store of the privilege
 * checker. Names of databases and users ignore
 * case. A grant with an empty database name covers every database; one with an empty user name
 * covers every user.
 */
public class DatabaseRegistry implements AccountStore {
  private final Map<String, Database> databases = new LinkedHashMap<>();
  private final Map<String, UserAccount> accounts = new LinkedHashMap<>();
  private final List<String[]> grants = new ArrayList<>();
  /** INFORMATION_SCHEMA: every user may read it; it is not one of the added databases. */
  private final Database informationSchema = new Database(this, InformationSchema.NAME, "", "");

  private static String key(String name) {
    // Keys are trimmed and upper-cased in the default locale. A null name keys as empty, which in
    // a grant matches everything.
    return name == null ? "" : name.trim().toUpperCase();
  }

  public synchronized Database addDatabase(String name, String connectionString, String version) {
    // The stored name is trimmed but keeps its case. "Sales " and "SALES" share a key, so the
    // later add replaces the earlier one.
    Database db = new Database(this, name.trim(), connectionString, version);
    databases.put(key(name), db);
    return db;
  }

  /** The database of that name, or null. */
  public synchronized Database getDatabase(String name) {
    // INFORMATION_SCHEMA is checked before the added databases, so its built-in entry is returned
    // for that name.
    return key(name).equals(InformationSchema.NAME) ? informationSchema : databases.get(key(name));
  }

  public synchronized List<Database> getDatabases() {
    return new ArrayList<>(databases.values());
  }

  /** Adds or replaces a user; a replaced user keeps its enabled state. */
  public synchronized void addUser(String name, String password) {
    UserAccount old = accounts.get(key(name));
    UserAccount account = new UserAccount(name.trim(), password);
    // A new user starts disabled and holds no privilege until enableUser is called.
    account.setEnabled(old != null && old.isEnabled());
    accounts.put(key(name), account);
  }

  public synchronized void enableUser(String name) throws InfoException {
    UserAccount account = accounts.get(key(name));
    if (account == null) {
      throw Messages.exception("Config", "The user '{0}' can't be enabled: it has not been added.", name);
    }
    account.setEnabled(true);
  }

  /** The account of that name, or null. */
  public synchronized UserAccount findUser(String name) {
    return accounts.get(key(name));
  }

  /** The account of an enabled user, or null: a disabled user holds no privilege. */
  @Override
  public synchronized Account findAccount(String user) {
    UserAccount account = findUser(user);
    return account != null && account.isEnabled() ? account : null;
  }

  public synchronized void grant(String database, String user) {
    // Granting twice keeps two entries; either one matches.
    grants.add(new String[]{key(database), key(user)});
  }

  /** Whether a grant covers the user on that database. */
  public synchronized boolean mayUse(String user, String database) {
    if (key(database).equals(InformationSchema.NAME)) {
      // INFORMATION_SCHEMA needs no grant, only an enabled account.
      return findAccount(user) != null;
    }
    for (String[] g : grants) {
      // The first matching grant decides. An empty database or user part matches any name.
      if ((g[0].isEmpty() || g[0].equals(key(database))) && (g[1].isEmpty() || g[1].equals(key(user)))) {
        return true;
      }
    }
    return false;
  }

  /** The databases the user may use, in the order they were added. */
  public synchronized List<Database> databasesFor(String user) {
    List<Database> list = new ArrayList<>();
    for (Database db : databases.values()) {
      // Only added databases are walked, so INFORMATION_SCHEMA never appears in this list.
      if (mayUse(user, db.getName())) {
        list.add(db);
      }
    }
    return list;
  }
}
