package SeldaLor;

/**
 * An expression that yields true or false: comparisons, AND/OR and NOT.
 */
public abstract class BooleanExpression extends TranslatedExpression implements ConditionExpression {
}
