package SeldaLor;

import java.util.Vector;

/**
 * The records a job adds to its context, kept until the context flushes them as rows. In
 * streaming mode a flush hands each record on as soon as it is added.
 */
public class RecordCursor {
    private final Vector<AuthSettings> records = new Vector<>();
    private boolean streaming;

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Records keep the order they were added in until take hands them out.
     */
    public void addRecord(AuthSettings record) {
        records.add(record);
    }

    /** The records added since the last call, which are removed. */
    public Vector<AuthSettings> take() {
        // Copies before clearing, so later adds never show in the vector that is returned.
        Vector<AuthSettings> out = new Vector<>(records);
        records.clear();
        return out;
    }
}
