package SeldaLor;

/** A job that writes rows to the context: Cursor under the name the subsite job implements. */
public interface DataWriter extends Cursor {
}
