package SeldaLor;

/**
 * Told of the statements a session passes on (transactions, CREATE, DROP, ALTER) and asked to
 * refresh what it caches for a connection afterwards.
 */
public interface StatementListener {
  void onStatement(String connectionId, String database, ParsedStatement statement) throws Exception;

  void refresh(String connectionId) throws Exception;
}
