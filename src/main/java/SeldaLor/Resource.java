package SeldaLor;

/** A remote storage item. */
public interface Resource {
    /**
     * The item's name as the remote storage gives it.
     */
    String getName();
}
