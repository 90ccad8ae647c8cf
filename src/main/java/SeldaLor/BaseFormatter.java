package SeldaLor;

/** The per-value formatter base under the name some formatters extend. */
public abstract class BaseFormatter extends BaseFunction {
}
