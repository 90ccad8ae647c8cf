package SeldaLor;

/**
 * What a client session reads from its server: the databases with their accounts and grants, the
 * variable scopes and the log.
 */
public class ServerContext {
  public final DatabaseRegistry databases = new DatabaseRegistry();
  public final VariableStore globalVariables = new VariableStore();
  public final VariableStore sessionVariables = new VariableStore();
  protected final ServerLog log = new ServerLog();
  /** Receives the transaction and schema statements sessions pass on, when set. */
  public volatile StatementListener eventListener;
  /** Receives each statement's statistics when set. */
  protected volatile ColumnEventListener listener;

  /**
   * GLOBAL or @ (user variables, which statements read from the global scope by name), or
   * anything else (SESSION, LOCAL, none) for the session scope.
   */
  public VariableStore scope(String name) {
    // User variables (@) are kept in the global store, beside the GLOBAL variables. Any other
    // scope name, null included, gives the session store.
    if ("GLOBAL".equalsIgnoreCase(name) || "@".equals(name)) {
      return globalVariables;
    }
    return sessionVariables;
  }

  public ServerLog getLog() {
    return log;
  }

  public ColumnEventListener getListener() {
    return listener;
  }

  /**
   * The field is volatile, so a listener set on one thread is seen by the threads that read it.
   */
  public void setListener(ColumnEventListener listener) {
    this.listener = listener;
  }
}
