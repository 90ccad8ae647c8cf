package SeldaLor;

import java.util.Map;
import java.util.Vector;

/**
 * A record of named values: a row of a job's output, a column description, or a set of settings.
 * Its values may also be held as a vector with a map from names to positions.
 */
public interface AuthSettings extends RequestParams {
    String getValue(String name);

    void setValue(String name, String value);

    /** Limits the names copyFrom takes to those matching the pattern ('*' and '?'). */
    void setCopyPattern(String pattern);

    /**
     * Copies the other record's values, limited to names matching the copy pattern when one is
     * set.
     */
    void copyFrom(AuthSettings other);

    /**
     * The positions of the names in the vector of getRowValues and setRowValues.
     */
    void setIndexMap(Map<String, Integer> indexMap);

    Vector<String> getRowValues();

    void setRowValues(Vector<String> values);

    /** The number of values of the name (0 when it has none or only an empty one). */
    int getLength(String name);

    boolean getBoolean(String name, boolean def);

    int getInt(String name, int def);
}
