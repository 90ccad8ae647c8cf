package SeldaLor;

/**
 * A plan node made for a node of the parsed SQL: it keeps the parser context and describes itself
 * as a result column through its label (its alias), SQL type and type name. A parent that is a
 * plan node itself becomes the node's parent in the plan.
 */
public abstract class SqlQueryNode extends AbstractQueryNode implements SqlNode {
	private ParserContext parserContext;

	protected SqlQueryNode(String nodeType, SqlNode node) {
		// Only a parent that is a QueryNode is linked. Any other parent leaves the node with no
		// parent in the plan.
		super(nodeType, node instanceof QueryNode ? (QueryNode) node : null);
	}

	public ParserContext getParserContext() {
		return parserContext;
	}

	public void setParserContext(ParserContext parserContext) {
		this.parserContext = parserContext;
	}

	public String getLabel() {
		return getAlias();
	}

	/** The SQL type (java.sql.Types) of the node's value. */
	public abstract int getSqlType();

	public String getTypeName() {
		// The type name follows getSqlType, so subclasses change it through that method.
		return TypeNames.getTypeName(getSqlType());
	}

	@Override
	protected Column createColumn(int index, int kind) {
		// The column comes from the subclass, and kind is passed on as its tableType.
		return createColumnMetadata(index, kind);
	}

	protected abstract Column createColumnMetadata(int index, int tableType);
}
