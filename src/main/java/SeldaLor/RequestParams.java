package SeldaLor;

/**
 * A set of named values passed to a job as its inputs or handed back as one of its rows. A name
 * ending in '#' adds a value to the name before it instead of replacing its values.
 */
public interface RequestParams extends ParamRow, ResponseParams, ResultResponse {
    String get(String name);

    /** The value of a column of this row: the same as get. */
    default String getValue(String name) {
        return get(name);
    }

    void set(String name, String value);

    default void put(String name, String value) {
        set(name, value);
    }

    String getProperty(String name);

    void setProperty(String name, String value);

    /** Sets the index-th value (0-based) of the name, adding empty values before it when needed. */
    void setIndexedProperty(String name, String value, int index);

    /** The values behind this record. */
    ParamSet getParams();

    /** Adds one more value to the name. */
    default void add(String name, String value) {
        // Earlier values of the name are kept.
        getParams().addValue(name, value);
    }

    /**
     * Same as add: earlier values stay.
     */
    default void append(String name, String value) {
        add(name, value);
    }

    default void remove(String name) {
        getParams().remove(name);
    }

    /** Clears the values of the name. */
    default void reset(String name) {
        // Same as remove.
        remove(name);
    }

    /** True when the record holds a row (a page of a feed may hold none). */
    default boolean hasRows() {
        // True as soon as the record holds any name, even with empty values.
        return getParams().size() > 0;
    }

    /** Moves to the first row of a record of several rows; a single row stays where it is. */
    default void moveFirst() {
    }

    /** The named values of the record that describe it as a whole (for one row, all of them). */
    default java.util.HashMap getAttributes() {
        // One entry per name in a new map, so changing the map leaves the record as it is.
        java.util.HashMap<String, String> out = new java.util.HashMap<>();
        for (String n : getParams().names()) {
            out.put(n, getParams().getValue(n));
        }
        return out;
    }
}
