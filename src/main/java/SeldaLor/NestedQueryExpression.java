package SeldaLor;

/**
 * An expression that holds a query.
 */
public interface NestedQueryExpression {
	QueryStatement getQuery();
}
