package SeldaLor;

/**
 * An element made of two statements (a UNION of a select and the queries united with it); it has
 * no name of its own.
 */
public interface CompoundElement {
	BaseElement getLeft();

	BaseElement getRight();
}
