package SeldaLor;

/** A named list of strings whose "key=value" entries can be looked up by key. */
public interface StringListProvider extends Cloneable {
    String getValue(String key);

    String[] getValues();

    /**
     * Narrows clone to this type, so callers need no cast.
     */
    StringListProvider clone();
}
