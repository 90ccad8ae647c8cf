package SeldaLor;

/** Walks a set of values once. */
public interface Enumerator extends java.util.Enumeration<Object> {
}
