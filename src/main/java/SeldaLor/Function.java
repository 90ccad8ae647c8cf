package SeldaLor;

/**
 * A script formatter, as used in value expressions such as "[attr | name(params)]". values holds
 * every value of the attribute ({null} when the attribute is missing); params may be null.
 */
public interface Function {
    /** The formatter's description as an rsb:info element. */
    String getDescription();

    /**
     * Returns the formatted text; failures are reported as ConnectorException.
     */
    String format(String[] values, String[] params) throws ConnectorException;
}
