package SeldaLor;

import java.util.Vector;

/** The row an operation fills before it commits it to its context as one output row. */
public class OutputRow {
    private final Context context;
    private UserAuth row = new UserAuth();

    public OutputRow(Context context) {
        this.context = context;
    }

    public RequestParams current() {
        return row;
    }

    public RequestParams getRow() {
        return row;
    }

    public void set(String name, String value) {
        row.set(name, value);
    }

    public void setOutputValue(String name, String value) {
        set(name, value);
    }

    /** Writes the row's values to the context, commits them as a row and starts an empty one. */
    public void commitRow() throws InfoException {
        ParamSet values = row.getParams();
        for (String name : values.names()) {
            Vector v = values.getValues(name, true);
            context.setValue(name, v == null || v.isEmpty() ? null : (String) v.firstElement());
        }
        row = new UserAuth();
        context.addRow();
    }

    public void emitRow() throws InfoException {
        commitRow();
    }
}
