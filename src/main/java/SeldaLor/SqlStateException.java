package SeldaLor;

/** An error that carries the SQLSTATE a SQL client is shown. */
public class SqlStateException extends InfoException {
    private final String sqlState;

    public SqlStateException(String sqlState, String key, String message) {
        super(key, message);
        // The SQLSTATE is stored as given, with no check of its form.
        this.sqlState = sqlState;
    }

    public String getSqlState() { return sqlState; }
}
