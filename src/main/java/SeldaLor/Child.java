package SeldaLor;

/**
 * A node that sits under a parent: it can be moved to another parent, have a node under it
 * replaced, and be walked by a visitor, a processor and a resolver.
 */
public interface Child extends Node {
	Parent getParent();

	void setParent(Parent parent);

	void replaceChild(Node oldNode, Node newNode);

	void accept(Visitor visitor) throws Exception;

	/**
	 * Unlike accept, this returns the processor's verdict, which ChildNodes.visit combines over
	 * the children.
	 */
	VisitResult visit(Processor processor) throws Exception;

	void resolve(Frame frame, Resolver resolver);
}
