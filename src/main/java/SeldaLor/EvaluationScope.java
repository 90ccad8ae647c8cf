package SeldaLor;

/**
 * EvalContext under the name some functions take it by.
 */
public class EvaluationScope extends EvaluationContext {
	public EvaluationScope(EvalContext other) {
		super(other);
	}

	static EvaluationScope of(EvalContext c) {
		// Returned unchanged when already a scope; otherwise wraps the same context and
		// parameters.
		return c instanceof EvaluationScope ? (EvaluationScope) c : new EvaluationScope(c);
	}
}
