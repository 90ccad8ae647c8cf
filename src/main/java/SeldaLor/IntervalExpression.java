package SeldaLor;

/**
 * An INTERVAL value.
 */
public interface IntervalExpression {
}
