package SeldaLor;

/** Base of the value objects that can be copied with clone(). */
public class CloneableObject implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: fields that hold objects share them with the
        // original.
        return super.clone();
    }
}
