package SeldaLor;

/**
 * Opens a database's connection string as a connection of the program's data source. The
 * returned connection is closed by the caller.
 */
public interface ConnectionOpener {
  /**
   * Any failure to open reaches the caller as the thrown exception.
   */
  AutoCloseable open(String connectionString) throws Exception;
}
