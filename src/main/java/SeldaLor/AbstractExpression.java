package SeldaLor;

import java.util.List;

/**
 * The base of evaluator nodes: a name and a kind, and evaluation through doEvaluate, where a
 * failure is reported with the node's name. A leaf node hands itself to a visitor; nodes with
 * children override visit and getChildren.
 */
public abstract class AbstractExpression implements ExprNode {
	private final String name;
	private final ExprType type;

	protected AbstractExpression(String name, ExprType type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ExprType getType() {
		return type;
	}

	@Override
	public EvalResult evaluateWith(EvalContext context) throws Exception {
		try {
			return doEvaluate(context);
		} catch (InfoException e) {
			// An InfoException already carries its own context, so it passes through unwrapped and
			// a deep failure does not gather the name of every node above it.
			throw e;
		} catch (RuntimeException e) {
			// Only runtime failures are wrapped with this node's name; other checked exceptions
			// from doEvaluate propagate unchanged.
			throw new InfoException("QueryException", MessageFormatter.format("Evaluating {0} failed: {1}", name, PlatformUtil.describe(e)), e);
		}
	}

	protected abstract EvalResult doEvaluate(EvalContext context) throws Exception;

	@Override
	public void visit(ExprVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	@Override
	public List<ExprNode> getChildren() {
		// Null, not an empty list, is what a leaf returns.
		return null;
	}

	@Override
	public void replaceChild(ExprNode child, ExprNode replacement) {
	}

	@Override
	public String toString() {
		return name;
	}
}
