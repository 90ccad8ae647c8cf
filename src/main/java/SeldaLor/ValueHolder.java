/*
 * Holds a single value of type T that anyone can read through getValue, while only the protected
 * setValue can replace it.
 */
package SeldaLor;

abstract class ValueHolder<T> {
    private T value;
    protected ValueHolder(T initialValue) {
        value = initialValue;
    }

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        this.value = value;
    }
}
