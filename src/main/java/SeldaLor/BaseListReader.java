package SeldaLor;

import java.util.Vector;

/**
 * The base of the readers of version views. open takes from the context the connection (source),
 * the parsed query, and the inputs, which become the properties of the requests sent (context);
 * an "id" input, or a condition ID = value of the query, limits the reading to that item. The
 * rows of each request are kept in rows, and written through buffer.
 */
public abstract class BaseListReader implements Cursor {
	protected ConnectionContext source;
	protected ParsedQuery query;
	protected UserAuth context;
	protected RowBuffer buffer;
	protected Vector<ParamSet> rows = new Vector<>();

	protected void open(Context ctx) throws InfoException {
		source = (ConnectionContext) ctx.getAttribute("connection");
		query = (ParsedQuery) ctx.getAttribute("query");
		// Both attributes must be present before any input is read.
		if (source == null || query == null) {
			throw new InfoException("SharePoint Exception", "A list reader needs the connection and the parsed query.");
		}
		ParamSet inputs = new ParamSet("_input");
		// Inputs are loaded only from a RequestContext; any other context gives an empty input
		// set.
		if (ctx instanceof RequestContext) {
			inputs.load(((RequestContext) ctx).getInputs());
		}
		context = new UserAuth(inputs);
		if (PlatformUtil.isEmpty(context.getProperty("edition"))) {
			context.setProperty("edition", ctx.getInput("edition"));
		}
		// An explicit id input wins over an ID condition taken from the query.
		if (PlatformUtil.isEmpty(context.getProperty("id"))) {
			String id = idOf(query.getCriteria());
			if (id != null) {
				context.setProperty("id", id);
			}
		}
		buffer = new RowBuffer(ctx);
	}

	/** The value of a top-level condition ID = value, or null. */
	private String idOf(TranslatedExpression e) {
		if (e instanceof Predicate) {
			return idOf(((Predicate) e).getCondition());
		}
		// Only AND branches are searched, so an ID test under OR or NOT does not limit the
		// reading.
		if (e instanceof LogicalExpression && ((LogicalExpression) e).getOperator() == LogicalOperator.And) {
			String id = idOf(((LogicalExpression) e).getLeft());
			return id != null ? id : idOf(((LogicalExpression) e).getRight());
		}
		if (e instanceof ComparisonExpression && ((ComparisonExpression) e).getOperator() == Operator.EQUAL) {
			ComparisonExpression c = (ComparisonExpression) e;
			// The column may stand on either side, so both ID = 5 and 5 = ID are found.
			TranslatedExpression col = c.getLeft() instanceof ColumnAssignment ? c.getLeft() : c.getRight();
			TranslatedExpression val = col == c.getLeft() ? c.getRight() : c.getLeft();
			if (col instanceof ColumnAssignment && "ID".equalsIgnoreCase(((ColumnAssignment) col).getColumnName())
					&& (val instanceof TypedLiteral || val instanceof ParameterExpression)) {
				try {
					// A value that fails to evaluate, or evaluates to null, gives no id, and the
					// reading stays unlimited.
					Object v = query.evaluate(val);
					return v == null ? null : ValueConverter.toText(v, null);
				} catch (Exception x) {
					return null;
				}
			}
		}
		return null;
	}
}
