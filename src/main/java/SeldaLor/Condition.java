package SeldaLor;

/**
 * A node that yields true or false: a comparison, AND/OR, a predicate clause.
 */
public interface Condition {
}
