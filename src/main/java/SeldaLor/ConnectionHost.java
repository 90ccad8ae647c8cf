package SeldaLor;

/**
 * The connection a caller's script runs against: its settings are the script's _connection item,
 * and the jobs the script calls reach it as the "connection" object.
 */
public interface ConnectionHost {
    /**
     * The settings the script's _connection item holds for this connection.
     */
    ParamSet getSettings();
}
