package SeldaLor;

/**
 * Decides whether two entries stand for the same thing.
 */
public interface EntryMatcher {
	boolean matches(SyncEntry left, SyncEntry right);
}
