package SeldaLor;

/**
 * A node of a statement's tree as the engine rewrites and writes it; every expression is one.
 */
public interface SqlNode {
}
