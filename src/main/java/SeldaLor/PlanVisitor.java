package SeldaLor;

/** Walks the nodes of a query plan. */
public interface PlanVisitor {
	/**
	 * Receives each plan node the walk passes to it.
	 */
	void visit(QueryNode node);
}
