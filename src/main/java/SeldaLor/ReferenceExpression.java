package SeldaLor;

/**
 * An expression that names a column.
 */
public interface ReferenceExpression {
}
