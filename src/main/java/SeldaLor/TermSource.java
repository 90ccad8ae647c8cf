package SeldaLor;

/** Where a condition term comes from, e.g. a table of the query. */
public interface TermSource {
	String getName();
}
