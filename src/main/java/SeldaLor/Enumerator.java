package SeldaLor;

import java.util.Enumeration;

/** Walks the elements of a collection or the keys of a map. */
public interface Enumerator<T> extends Enumeration<T>
{
}
