package SeldaLor;

/**
 * Writes the statement a session runs, as the parser read it back, to the server log at the
 * protocol-detail level (3).
 */
final class StatementLogger {
  private final String connectionId;

  StatementLogger(String connectionId) {
    this.connectionId = connectionId;
  }

  void log(Command command) {
    Session session = DatabaseNameResolver.current();
    if (session == null || command.getStatement() == null) {
      return;
    }
    ServerLog log = session.getServer().getLog();
    if (log.isEnabled(3)) {
      String text = command.getStatement().getText();
      log.log(3, connectionId, "Parsed as " + command.getStatement().getClass().getSimpleName() + ": "
          + StatementExecutor.flattenLines(text == null ? command.getSql() : text));
    }
  }
}
