package SeldaLor;

/**
 * ExpressionTransformer under the name the name-rewriting passes use.
 */
public final class ExpressionUtils extends ExpressionTransformer {
}
