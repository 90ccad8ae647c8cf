package SeldaLor;

/**
 * A condition as an expression node (comparison, AND/OR, NOT, predicate clause).
 */
public interface ConditionExpression extends Condition {
}
