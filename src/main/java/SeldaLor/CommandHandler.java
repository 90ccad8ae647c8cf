package SeldaLor;

/**
 * Runs the statements of one client request (COM_QUERY, or the query a COM_FIELD_LIST stands
 * for) for a session and answers with a result.
 */
public abstract class CommandHandler {
  protected final Session session;
  protected final ServerContext server;
  /** The server log, for statement and error lines of this session. */
  protected final ServerLog responseParser;
  /** The plain OK answer of statements that return nothing else. */
  protected final OkInfo okInfo = new OkInfo(0);

  protected CommandHandler(Session session, ServerContext server) {
    this.session = session;
    this.server = server;
    this.responseParser = server.getLog();
  }

  public abstract Result execute(Request request) throws Exception;
}
