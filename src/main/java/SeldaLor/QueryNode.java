package SeldaLor;

import java.util.List;

/**
 * A node of a query plan: it has a name, a parent, children and elements, is bound against a
 * QueryContext and executed into a ResultData, and describes itself as a result column.
 */
public interface QueryNode {
	void setResult(ResultData result);
	ResultData getResult();
	Column getColumn(int index, int kind);
	String getName();
	QueryNode getParent();
	void addChild(Object child);
	boolean hasChild(Object child);
	boolean hasAnyChild(List<Object> candidates);
	/**
	 * Compares two nodes within the same query context.
	 */
	boolean isEquivalent(QueryNode other, QueryContext queryContext) throws Exception;
	ResultData resolveResult(ExecutionContext executionContext) throws Exception;
	void replaceElement(NodeElement oldElement, NodeElement newElement);
	List<NodeElement> getElements();
	boolean isResolved();
	String getAlias();
	void bind(QueryContext queryContext) throws Exception;
	ResultData execute(ExecutionContext executionContext) throws Exception;
	QueryNode[] getSources();
	int getKind();
	void setDepth(int depth);
	int getDepth();
	void setIndex(int index);
	String getDisplayName();
	boolean isUpdatable();
	boolean isCached();
	boolean isOrdered();
	boolean isGrouped();
	boolean isNested();
	boolean isCorrelated();
	boolean isRemote();
	void accept(PlanVisitor visitor);
	void reset();
}
