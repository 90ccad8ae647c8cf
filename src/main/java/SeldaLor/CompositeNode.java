package SeldaLor;

/**
 * A node that can hold other statements (sub-selects, joined and united queries).
 */
public interface CompositeNode extends Node {
}
