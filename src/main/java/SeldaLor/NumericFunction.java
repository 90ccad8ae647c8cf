package SeldaLor;

/** The per-value formatter base under the name the numeric formatters extend. */
public abstract class NumericFunction extends BaseFunction {
}
