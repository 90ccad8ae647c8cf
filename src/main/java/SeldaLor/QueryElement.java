package SeldaLor;

/**
 * A query node (a SELECT): the passes that walk statements visit its children and rewrite its
 * clauses rather than only its name.
 */
public interface QueryElement extends SelectElement {
}
