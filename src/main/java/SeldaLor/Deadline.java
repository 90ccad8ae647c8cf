/*
 * An immutable point in time, taken from the clock when created, shifted only through plusSeconds
 * and ordered by its instant.
 */
package SeldaLor;

import java.time.Instant;

/** A point in time, now or later. */
public class Deadline implements Comparable<Deadline> {
    private final Instant at;

    public Deadline() {
        this(Instant.now());
    }

    private Deadline(Instant at) {
        this.at = at;
    }

    public static Deadline now() { return new Deadline(); }

    public Deadline plusSeconds(long seconds) { return new Deadline(at.plusSeconds(seconds)); }

    public int compareTo(Deadline other) { return at.compareTo(other.at); }
}
