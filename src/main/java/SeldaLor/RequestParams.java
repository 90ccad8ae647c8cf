package SeldaLor;

/**
 * A set of named values passed to a job as its inputs or handed back as one of its rows. A name
 * ending in '#' adds a value to the name before it instead of replacing its values.
 */
public interface RequestParams {
    String get(String name);

    void set(String name, String value);

    String getProperty(String name);

    void setProperty(String name, String value);

    /** Sets the index-th value (0-based) of the name, adding empty values before it when needed. */
    void setIndexedProperty(String name, String value, int index);

    /** The values behind this record. */
    ParamSet getParams();
}
