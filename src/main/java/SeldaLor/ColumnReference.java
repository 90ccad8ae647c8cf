package SeldaLor;

/**
 * ColumnRef under the name the filter analysis uses.
 */
public interface ColumnReference extends ColumnRef {
}
