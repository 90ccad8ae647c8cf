package SeldaLor;

import java.util.Iterator;

/** An Enumerator over an Iterator. */
public class IteratorEnumerator<T> implements Enumerator<T>
{
    private final Iterator<T> iterator;

    public IteratorEnumerator(Iterator<T> iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public T nextElement()
    {
        return iterator.next();
    }
}
