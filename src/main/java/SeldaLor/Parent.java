package SeldaLor;

/**
 * A node that holds children.
 */
public interface Parent {
	/** The child is being added to another parent, so it leaves this one. */
	void addChild(Child child, Parent newParent);
}
