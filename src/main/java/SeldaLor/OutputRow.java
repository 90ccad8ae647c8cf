package SeldaLor;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The output row a job fills before it commits it: named values, or, in column-index mode, a
 * vector of values whose positions a map from lower-case column names gives. An operation's own
 * row (made with its context) commits itself to that context as one output row.
 */
public class OutputRow {
    private Context context;
    private ParamSet values = new ParamSet("out");
    /**
     * The record writes into the same ParamSet as put, so both paths fill one set of values. reset
     * replaces the two together.
     */
    private UserAuth row = new UserAuth(values);
    private boolean useColumnIndexes;
    private Map<String, Integer> columnIndexes = new HashMap<>();
    private Vector values2 = new Vector();
    private boolean modified;

    public OutputRow() {
    }

    public OutputRow(Context context) {
        this.context = context;
    }

    /** A row of a table in column-index mode: the value vector, at the positions of the lookup's columns. */
    public OutputRow(boolean modified, ColumnLookup columns, Vector values, Context context) {
        this(context);
        Column[] cols = columns.getColumns();
        for (int i = 0; i < cols.length; i++) {
            // Names are stored in lower case so get matches a column in any case.
            columnIndexes.put(cols[i].getName().toLowerCase(), i);
        }
        useColumnIndexes = true;
        setValues(values);
        this.modified = modified;
    }

    /** The named values as a record (the record reads and writes the row's values). */
    public RequestParams current() {
        return row;
    }

    public RequestParams getRow() {
        return row;
    }

    public void put(String name, String value) {
        values.set(name, value);
        modified = true;
    }

    public void set(String name, String value) {
        row.set(name, value);
        modified = true;
    }

    public void setOutputValue(String name, String value) {
        set(name, value);
    }

    public String get(String name) {
        if (useColumnIndexes && name != null) {
            Integer i = columnIndexes.get(name.toLowerCase());
            // A column whose position lies past the end of the vector falls back to the named
            // values.
            if (i != null && i < values2.size()) {
                return values2.get(i) == null ? null : values2.get(i).toString();
            }
        }
        return values.getValue(name);
    }

    public void setModified(boolean modified) { this.modified = modified; }

    /**
     * A row with any named or vector value counts as modified even when the flag is false.
     */
    public boolean isModified() { return modified || values.size() > 0 || !values2.isEmpty(); }

    public void setUseColumnIndexes(boolean use) { useColumnIndexes = use; }

    public void setEnabled(boolean use) { setUseColumnIndexes(use); }

    public void setColumnIndexes(Map indexes) {
        columnIndexes = new HashMap<>();
        for (Object k : indexes.keySet()) {
            // Keys are lower-cased; the values must be Numbers, or the cast throws.
            columnIndexes.put(k.toString().toLowerCase(), ((Number) indexes.get(k)).intValue());
        }
    }

    public void setIndexes(Map indexes) { setColumnIndexes(indexes); }

    /** The vector of values of column-index mode (the row keeps the given vector, so it can be filled after). */
    public void setValues(Vector v) { values2 = v == null ? new Vector() : v; }

    public Vector getValues() { return values2; }

    /** The committed form: the named values, and in column-index mode the vector's values under their column names. */
    public ParamSet toParamSet() {
        // This is the row's own ParamSet, not a copy, so the vector's values are written into the
        // named values.
        ParamSet out = values;
        if (useColumnIndexes) {
            for (Map.Entry<String, Integer> e : columnIndexes.entrySet()) {
                // Positions past the end of the vector are skipped, not set to null.
                if (e.getValue() < values2.size()) {
                    Object v = values2.get(e.getValue());
                    out.set(e.getKey(), v == null ? null : v.toString());
                }
            }
        }
        return out;
    }

    /** Starts the next row: the values are cleared; the column-index settings stay. */
    public void reset() {
        values = new ParamSet("out");
        row = new UserAuth(values);
        values2 = new Vector();
        modified = false;
    }

    public ParamSet getParams() { return values; }

    /** Writes the row's values to the context, commits them as a row and starts an empty one. */
    public void commitRow() throws InfoException {
        ParamSet committed = toParamSet();
        for (String name : committed.names()) {
            // Only the first value of each name reaches the context, and an empty list gives null.
            Vector v = committed.getValues(name, true);
            // A context is needed here: a row made with the no-argument constructor has none.
            context.setValue(name, v == null || v.isEmpty() ? null : (String) v.firstElement());
        }
        // The values are already in the context, so clearing the row before addRow loses nothing.
        reset();
        context.addRow();
    }

    public void emitRow() throws InfoException {
        commitRow();
    }
}
