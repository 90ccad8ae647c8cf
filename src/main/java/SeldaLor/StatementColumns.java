package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The databases a statement reads: those its tables are qualified with, and the current database
 * for tables named without one (or for a statement without tables).
 */
final class StatementColumns {
  private final String[] databases;

  StatementColumns(Command command) {
    List<String> names = new ArrayList<>();
    for (QualifiedName table : DatabaseNameResolver.tablesOf(command.getStatement())) {
      String db = DatabaseNameResolver.databaseOf(table);
      // A table named without a database counts as one read from the current database.
      add(names, PlatformUtil.isNullOrEmpty(db) ? DatabaseNameResolver.currentDatabase() : db);
    }
    // A statement with no tables still reads the current database, so the array is never empty.
    if (names.isEmpty()) {
      add(names, DatabaseNameResolver.currentDatabase());
    }
    this.databases = names.toArray(new String[0]);
  }

  private static void add(List<String> names, String name) {
    for (String n : names) {
      // Duplicates are dropped without regard to case; the first spelling and first-seen order are
      // kept.
      if (n.equalsIgnoreCase(name)) {
        return;
      }
    }
    names.add(name);
  }

  String[] getDatabases() {
    return databases;
  }
}
