/*
 * Evaluates a CASE expression. With an operand, each WHEN value is compared with it; without one,
 * each WHEN is read as a condition. The first match returns its THEN, and later WHENs are not
 * evaluated. whens and thens are parallel lists, so index i of one belongs with index i of the
 * other.
 */
package SeldaLor;

/**
 * CASE [operand] WHEN w THEN t ... [ELSE e] END.
 */
public class CaseExpression extends TranslatedExpression {
	private TranslatedExpression operand;
	/**
	 * addWhen appends to whens and thens together, which keeps the two lists the same length and
	 * their indexes paired.
	 */
	private CacheMap<TranslatedExpression> whens = new CacheMap<>();
	private CacheMap<TranslatedExpression> thens = new CacheMap<>();
	private TranslatedExpression elseValue;

	public CaseExpression(TranslatedExpression operand) {
		this.operand = operand;
	}

	public void addWhen(TranslatedExpression when, TranslatedExpression then) {
		whens.add(when);
		thens.add(then);
	}

	public void setElse(TranslatedExpression elseValue) {
		this.elseValue = elseValue;
	}

	public TranslatedExpression getOperand() {
		return operand;
	}

	public CacheMap<TranslatedExpression> getWhens() {
		return whens;
	}

	public CacheMap<TranslatedExpression> getThens() {
		return thens;
	}

	/** The CASE as the call CASE(operand, when, then, ..., else) that FormulaConverter reads; a null operand stays in place. */
	public FunctionExpression asFunction() {
		CacheMap<TranslatedExpression> args = new CacheMap<>();
		// The operand goes in even when it is null, so the first argument always marks the operand
		// slot; for example, CASE WHEN a THEN b ELSE c END becomes CASE(null, a, b, c).
		args.add(operand);
		for (int i = 0; i < whens.size(); i++) {
			args.add(whens.get(i));
			args.add(thens.get(i));
		}
		if (elseValue != null) {
			args.add(elseValue);
		}
		return new FunctionExpression("CASE", args);
	}

	public TranslatedExpression getElse() {
		return elseValue;
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		TypedValue op = operand == null ? null : operand.evaluate();
		for (int i = 0; i < whens.size(); i++) {
			TypedValue w = whens.get(i).evaluate();
			// For a simple CASE, a NULL operand or a NULL WHEN never matches, because NULL equals
			// nothing. For a searched CASE, the WHEN's boolean decides, with false as the default.
			boolean hit = op == null ? w.getBoolean(false)
					: !op.isNull() && !w.isNull() && ComparisonExpression.compare(op, w) == 0;
			if (hit) {
				return thens.get(i).evaluate();
			}
		}
		// When nothing matched and there is no ELSE, the result is a typed NULL value, not a Java
		// null.
		return elseValue == null ? new DataValue(DataType.NULL, null) : elseValue.evaluate();
	}

	@Override
	protected void copyChildren() {
		operand = copy(operand);
		whens = copy(whens);
		thens = copy(thens);
		elseValue = copy(elseValue);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		// A searched CASE has no operand to visit. WHEN and THEN are then visited in pairs, in
		// source order.
		if (operand != null) {
			operand.accept(v);
		}
		for (int i = 0; i < whens.size(); i++) {
			whens.get(i).accept(v);
			thens.get(i).accept(v);
		}
		if (elseValue != null) {
			elseValue.accept(v);
		}
	}
}
