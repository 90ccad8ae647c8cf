package SeldaLor;

/** One element of a query node (a column, expression or value), compared between nodes. */
public interface NodeElement {
	/** Whether this element stands for the same thing as the other one in the given query. */
	boolean matches(NodeElement other, QueryContext queryContext) throws Exception;
}
