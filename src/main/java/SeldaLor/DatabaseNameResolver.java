package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the database a statement works in. A MySQL name db.table puts the database in the
 * schema part (a three-part name in the catalog part); a statement that names none works in the
 * current database of the session whose statements run on this thread (bound by the session for
 * the time of a request).
 */
final class DatabaseNameResolver {
  /**
   * One session per thread. Binding null when a request ends keeps a pooled thread from holding on
   * to the session.
   */
  private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

  private DatabaseNameResolver() {
  }

  /** Binds the session whose statements run on this thread; null unbinds. */
  static void bind(Session session) {
    if (session == null) {
      // remove drops the thread's entry instead of keeping one that holds null.
      SESSION.remove();
    } else {
      SESSION.set(session);
    }
  }

  static Session current() {
    return SESSION.get();
  }

  /** The name of the current database of the bound session, or "" when there is none. */
  static String currentDatabase() {
    Session s = SESSION.get();
    Database db = s == null ? null : s.getState().currentDatabase;
    // A missing session or current database gives "" rather than null.
    return db == null ? "" : db.getName();
  }

  /**
   * The database of a statement, as a one-part name: the one its SHOW names with FROM, the one
   * its table is qualified with, else the current one. USE resolves to the current database; the
   * database it names is checked when it runs.
   */
  static QualifiedName resolve(ParsedStatement statement) {
    BaseElement element = statement.getStatement();
    String name = null;
    if (element instanceof ShowStatement) {
      ShowStatement show = (ShowStatement) element;
      if (show.getKind() == ShowStatement.COLUMNS || show.getKind() == ShowStatement.INDEX) {
        // SHOW COLUMNS and SHOW INDEX take the database from their table name.
        name = databaseOf(show.getTable());
      } else if (show.getKind() == ShowStatement.CREATE_TABLE) {
        // SHOW CREATE TABLE db.table keeps the name as written.
        name = show.getFrom().lastIndexOf('.') > 0 ? show.getFrom().substring(0, show.getFrom().lastIndexOf('.')) : null;
      } else if (show.getKind() != ShowStatement.CREATE_DATABASE) {
        // Other SHOW kinds use their FROM name. SHOW CREATE DATABASE keeps no name, so it resolves
        // to the current database.
        name = show.getFrom();
      }
    } else if (element instanceof CacheQuery && ((CacheQuery) element).getBody() != null) {
      // a CACHE runs on the database its body reads, into that database's cache
      name = databaseOf(((CacheQuery) element).getBody().getTable());
    } else if (element != null && !(element instanceof UseStatement)) {
      name = databaseOf(element.getTable());
    }
    // When no name was found (USE, no table, or an empty part), the session's current database is
    // used.
    return new QualifiedName(PlatformUtil.isNullOrEmpty(name) ? currentDatabase() : name);
  }

  /** The database part of a table name, or null. */
  static String databaseOf(QualifiedName table) {
    // A subquery has no database part of its own.
    if (table == null || table.isSubquery()) {
      return null;
    }
    // The catalog is checked first because a three-part name fills it. A two-part name leaves it
    // empty, and the schema then holds the database.
    return !PlatformUtil.isNullOrEmpty(table.getCatalog()) ? table.getCatalog() : table.getSchema();
  }

  /** The table names of a statement and of the statements under it, sub-selects left out. */
  static List<QualifiedName> tablesOf(BaseElement element) {
    List<QualifiedName> tables = new ArrayList<>();
    collect(element, tables);
    return tables;
  }

  private static void collect(BaseElement element, List<QualifiedName> tables) {
    if (element == null) {
      return;
    }
    if (element instanceof QueryStatement) {
      for (QualifiedName t : ((QueryStatement) element).getTables()) {
        if (!t.isSubquery()) {
          tables.add(t);
        }
      }
    } else if (element.getTable() != null && !element.getTable().isSubquery()) {
      tables.add(element.getTable());
    }
    // Children are walked after the element itself, giving depth-first order. Duplicate names are
    // kept.
    for (BaseElement child : element.getChildren()) {
      collect(child, tables);
    }
  }
}
