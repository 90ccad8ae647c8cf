package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** The columns a JSON answer is written with: only these names are kept, in this order. */
public class Schema {
    private final List<String> columns = new ArrayList<>();

    /**
     * Duplicates are kept, in the order given.
     */
    public Schema(String... names) {
        for (String n : names) {
            columns.add(n);
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    public boolean includes(String name) {
        for (String c : columns) {
            if (c.equalsIgnoreCase(name)) {
                return true;
            }
        }
        // Matched without regard to case; an empty schema includes every name.
        return columns.isEmpty();
    }
}
