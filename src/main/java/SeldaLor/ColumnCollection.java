package SeldaLor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The columns of a table in order, found by name (or internal name) without regard to case. */
public class ColumnCollection {
    private final List<Column> columns = new ArrayList<>();

    public ColumnCollection() {
    }

    public ColumnCollection(Column[] columns) {
        if (columns != null) {
            // A null array gives an empty collection; the array's elements are added, and the
            // array itself is not kept.
            this.columns.addAll(Arrays.asList(columns));
        }
    }

    public void add(Column column) {
        columns.add(column);
    }

    public int getCount() {
        return columns.size();
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    /** The column of that name, else of that internal name; null when there is none. */
    public Column find(String name) {
        if (name == null) {
            return null;
        }
        // Names take precedence: a column is chosen by internal name only when no column's name
        // matches.
        for (Column c : columns) {
            if (name.equalsIgnoreCase(c.getName())) {
                return c;
            }
        }
        for (Column c : columns) {
            // A column without an internalcolumnname property gives null here, which never
            // matches.
            if (name.equalsIgnoreCase(c.getProperty("internalcolumnname"))) {
                return c;
            }
        }
        return null;
    }

    public Column[] toArray() {
        return columns.toArray(new Column[0]);
    }
}
