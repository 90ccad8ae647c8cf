package SeldaLor;

import java.util.Locale;

/**
 * Base of the library components: the owner they report to, a run mode, a finished flag, and
 * "name=value" options read and written through getOrSetOption.
 */
abstract class ComponentBase {
    /** Passed where an event carries no data. */
    protected static final byte[] NO_DATA = new byte[0];

    protected final Object owner;
    protected int mode;
    protected boolean finished = false;

    protected ComponentBase(Object owner) {
        this.owner = owner;
    }

    protected void setMode(int mode) {
        this.mode = mode;
    }

    public void setFinished(boolean done) {
        this.finished = done;
    }

    /** Reads ("name") or sets ("name=value") one option; a get returns its value, a set "". */
    public String config(String setting) throws WrappedException {
        return getOrSetOption(new OptionRequest(setting));
    }

    /** The options the component does not know end here. */
    protected String getOrSetOption(OptionRequest request) throws WrappedException {
        throw new WrappedException(101, "Unknown setting: " + request.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Lets other threads run between two steps of a long job: waitMillis 0 only yields, more
     * waits up to that long.
     */
    protected void processEvents(int waitMillis) {
        if (waitMillis <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(waitMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
