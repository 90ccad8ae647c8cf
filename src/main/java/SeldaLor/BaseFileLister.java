package SeldaLor;

/** A listing event receiver that passes entries on to an ItemContext while it is enabled. */
public abstract class BaseFileLister {
    protected ItemContext listener;

    protected BaseFileLister(ItemContext context) {
        this.listener = context;
    }

    /**
     * Whether entries are currently passed on to the listener.
     */
    protected abstract boolean isEnabled();
}
