package SeldaLor;

/**
 * A child that may stand in a list of elements, in place of another node.
 */
public interface Item extends Child {
}
