package SeldaLor;

/**
 * A query the engine can plan: a SELECT with its clauses (and the queries of its UNION).
 */
public interface QueryTree {
}
