package SeldaLor;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The record behind RequestParams and AuthSettings: named values kept in a ParamSet. A record may
 * instead hold its values as a vector with a map from (lower-case) names to positions; reading a
 * name then looks in the vector first.
 */
public class UserAuth implements AuthSettings, ParamsHolder, RecordWrapper {
    private final ParamSet params;
    private Map<String, Integer> indexMap;
    private Vector<String> rowValues;
    private String copyPattern = "*";
    private boolean anonymous;

    public UserAuth() {
        this(new ParamSet());
    }

    public UserAuth(ParamSet params) {
        this.params = params == null ? new ParamSet() : params;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String get(String name) {
        // The row vector is read only when both the map and the values are set. Otherwise every
        // read goes to the ParamSet.
        if (indexMap != null && rowValues != null && name != null) {
            Integer i = indexMap.get(name);
            if (i == null) {
                i = indexMap.get(name.toLowerCase());
            }
            // A position past the end of the vector falls back to the ParamSet.
            if (i != null && i < rowValues.size()) {
                return rowValues.get(i);
            }
        }
        return params.getString(name, false);
    }

    public void set(String name, String value) {
        // A trailing '#' adds one more value under the name without it, rather than replacing the
        // values. For example, "to#" appends to "to".
        if (name != null && name.endsWith("#")) {
            params.addValue(name.substring(0, name.length() - 1), value);
        } else {
            params.set(name, value);
        }
    }

    /** The number of values of the name (0 when it has none or only an empty one). */
    public int getLength(String name) {
        String v = get(name);
        // a value held in the row vector is one value, though params holds none
        return v == null || v.isEmpty() ? 0 : Math.max(1, params.countValues(name, false));
    }

    public boolean getBoolean(String name, boolean def) { return PlatformUtil.parseBoolean(get(name), def); }

    public int getInt(String name, int def) { return PlatformUtil.parseInt(get(name), def); }

    public String getValue(String name) { return get(name); }

    public void setValue(String name, String value) { set(name, value); }

    public String getProperty(String name) { return get(name); }

    public void setProperty(String name, String value) { set(name, value); }

    public void setIndexedProperty(String name, String value, int index) {
        Vector values = params.getValues(name, false);
        if (values == null) {
            values = new Vector();
        }
        // Pads with empty strings up to the index. For example, index 3 on ["a","b"] gives
        // ["a","b","",value].
        while (values.size() <= index) {
            values.add("");
        }
        values.set(index, value);
        params.setList(name, values);
    }

    public void setCopyPattern(String pattern) {
        copyPattern = pattern == null ? "*" : pattern;
    }

    /** Copies the values of the other record whose names match the copy pattern, all values of each name. */
    public void copyFrom(AuthSettings other) {
        // When other is a UserAuth, its getParams first writes its row values into its ParamSet,
        // so those are copied too.
        ParamSet source = other.getParams();
        for (Object n : source.listNames(copyPattern, false)) {
            params.setList((String) n, source.getValues((String) n, false));
        }
    }

    public void setIndexMap(Map<String, Integer> indexMap) {
        // The map is copied into a case-insensitive one, so get finds a name in any case. Later
        // changes to the caller's map are not seen.
        TreeMap<String, Integer> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        m.putAll(indexMap);
        this.indexMap = m;
    }

    public Vector<String> getRowValues() { return rowValues; }

    /**
     * The vector is kept as given, not copied, so later changes to it show in get.
     */
    public void setRowValues(Vector<String> values) { rowValues = values; }

    /** The values, with the vector values (when there are any) written under their names. */
    public ParamSet getParams() {
        // This writes into the ParamSet. Each mapped row value overwrites the param of that name
        // and stays after the vector changes.
        if (indexMap != null && rowValues != null) {
            for (Map.Entry<String, Integer> e : indexMap.entrySet()) {
                if (e.getValue() < rowValues.size()) {
                    params.set(e.getKey(), rowValues.get(e.getValue()));
                }
            }
        }
        return params;
    }

    public ParamSet getParamSet() { return getParams(); }

    /**
     * toString also writes the row values into the params, through getParams.
     */
    public String toString() { return getParams().toString(); }
}
