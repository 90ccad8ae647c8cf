/*
 * Adapts an Iterator to Enumerator by forwarding each call to the wrapped iterator, holding no
 * state of its own.
 */
package SeldaLor;

import java.util.Iterator;

/** An Enumerator over an Iterator. */
public class IteratorEnumerator implements Enumerator {
    private final Iterator<?> it;

    public IteratorEnumerator(Iterator<?> it) {
        this.it = it;
    }

    public boolean hasMoreElements() { return it.hasNext(); }

    public Object nextElement() { return it.next(); }
}
