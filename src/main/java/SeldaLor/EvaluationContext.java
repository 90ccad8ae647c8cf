package SeldaLor;

/**
 * EvalContext under the name some functions take it by.
 */
public class EvaluationContext extends EvalContext {
	public EvaluationContext(EvalContext other) {
		super(other);
	}

	static EvaluationContext of(EvalContext c) {
		// An instance, or a subclass such as EvaluationScope, is returned unchanged; others are
		// wrapped.
		return c instanceof EvaluationContext ? (EvaluationContext) c : new EvaluationContext(c);
	}
}
