package SeldaLor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of a feed as a page request returns it: its rows, read one at a time (get and set act
 * on the current row), and the attributes of the page (the "meta:" and "odata:" values its first
 * row carries, such as the next link and the count).
 */
public class FeedPage implements RequestParams {
    private final List<ParamSet> rows = new ArrayList<>();
    private final HashMap<String, String> attributes = new HashMap<>();
    private int index;

    public void addRow(RequestParams row) {
        ParamSet p = row.getParams();
        if (rows.isEmpty()) {
            for (String n : p.names()) {
                // Page attributes are taken from the first row only; meta values of later rows
                // stay in those rows.
                if (n.startsWith("meta:") || n.startsWith("odata:count")) {
                    attributes.put(n, p.getValue(n));
                }
            }
        }
        rows.add(p);
    }

    public List<ParamSet> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    @Override
    public boolean hasRows() {
        return !rows.isEmpty();
    }

    @Override
    public void moveFirst() {
        index = 0;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        // At the end the index stays on the last row, so get still reads it; moveFirst starts
        // over.
        if (index + 1 >= rows.size()) {
            return false;
        }
        index++;
        return true;
    }

    @Override
    public HashMap getAttributes() {
        return attributes;
    }

    private ParamSet current() {
        // Writing to an empty page creates a row, so hasRows turns true after set.
        if (rows.isEmpty()) {
            rows.add(new ParamSet("row"));
        }
        return rows.get(Math.min(index, rows.size() - 1));
    }

    public String get(String name) {
        if (rows.isEmpty()) {
            return attributes.get(name);
        }
        String v = current().getValue(name);
        // A value the row lacks falls back to the page attribute of that name, such as the next
        // link or count.
        return v != null ? v : attributes.get(name);
    }

    public void set(String name, String value) {
        current().set(name, value);
    }

    public String getProperty(String name) {
        return get(name);
    }

    public void setProperty(String name, String value) {
        set(name, value);
    }

    public void setIndexedProperty(String name, String value, int index) {
        new UserAuth(current()).setIndexedProperty(name, value, index);
    }

    public ParamSet getParams() {
        return current();
    }
}
