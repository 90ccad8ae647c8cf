package SeldaLor;

import java.math.BigDecimal;

/**
 * left op right. IN takes a ListExpression or a SubqueryExpression on the right, BETWEEN a
 * PairExpression, IS and IS NOT a NULL literal (or TRUE/FALSE), EXISTS only a right side.
 * The query-template code reads it as the left column's text, the operator and the two operands;
 * the parser makes it as a ComparisonExpression.
 */
public class Comparison extends PredicateExpression {
	private TranslatedExpression left;
	private final Operator operator;
	private final String operatorName;
	private TranslatedExpression right;

	public Comparison(TranslatedExpression left, Operator operator, TranslatedExpression right) {
		this(left, operator, operator == null ? null : operator.getSymbol(), right);
	}

	public Comparison(TranslatedExpression left, Operator operator, String operatorName, TranslatedExpression right) {
		this.left = left;
		this.operator = operator;
		this.operatorName = operatorName;
		this.right = right;
	}

	public TranslatedExpression getLeft() {
		return left;
	}

	public TranslatedExpression getRight() {
		return right;
	}

	public Operator getOperator() {
		return operator;
	}

	/** The name the operator was written or created with. */
	public String getOperatorName() {
		return operatorName;
	}

	public String getOperatorSymbol() {
		return operator.getSymbol();
	}

	public String getLeftColumnName() {
		return left instanceof ColumnAssignment ? ((ColumnAssignment) left).getColumnName() : null;
	}

	public String getRightColumnName() {
		return right instanceof ColumnAssignment ? ((ColumnAssignment) right).getColumnName() : null;
	}

	public String getLeftName() {
		return getLeftColumnName();
	}

	public String getRightName() {
		return getRightColumnName();
	}

	public boolean isLeftLiteral() {
		return left != null && left.isLiteral();
	}

	public boolean isRightLiteral() {
		return right != null && right.isLiteral();
	}

	/** The left column's text: a column's name as written, else the operand's SQL text. */
	public String getText() {
		if (left instanceof ColumnAssignment) {
			return ((ColumnAssignment) left).getColumnName();
		}
		return left instanceof CacheEntry ? ((CacheEntry) left).getText() : String.valueOf(left);
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		if (operator == Operator.FALSE) {
			return new DataValue(DataType.BOOLEAN, "false");
		}
		if (operator == Operator.IS || operator == Operator.IS_NOT) {
			TypedValue l = left.evaluate();
			TypedValue r = right.evaluate();
			boolean same = r.isNull() ? l.isNull() : !l.isNull() && l.getBoolean(false) == r.getBoolean(false);
			return bool(operator == Operator.IS ? same : !same);
		}
		if (operator == Operator.BETWEEN || operator == Operator.NOT_BETWEEN) {
			PairExpression p = (PairExpression) right;
			TypedValue v = left.evaluate();
			TypedValue lo = p.getLeft().evaluate();
			TypedValue hi = p.getRight().evaluate();
			if (v.isNull() || lo.isNull() || hi.isNull()) {
				return new DataValue(DataType.NULL, null);
			}
			boolean in = compare(v, lo) >= 0 && compare(v, hi) <= 0;
			return bool(operator == Operator.BETWEEN ? in : !in);
		}
		if (operator == Operator.IN || operator == Operator.NOT_IN) {
			if (!(right instanceof ListExpression)) {
				return super.evaluate();
			}
			TypedValue v = left.evaluate();
			boolean found = false;
			for (TranslatedExpression e : ((ListExpression) right).getItems()) {
				TypedValue x = e.evaluate();
				if (!v.isNull() && !x.isNull() && compare(v, x) == 0) {
					found = true;
				}
			}
			return bool(operator == Operator.IN ? found : !found);
		}
		if (operator == Operator.EXISTS) {
			return super.evaluate();
		}
		TypedValue l = left.evaluate();
		TypedValue r = right.evaluate();
		if (l.isNull() || r.isNull()) {
			return new DataValue(DataType.NULL, null);
		}
		switch (operator) {
		case LIKE:
			return bool(like(r.asString(""), l.asString("")));
		case NOT_LIKE:
			return bool(!like(r.asString(""), l.asString("")));
		default:
			int c = compare(l, r);
			switch (operator) {
			case EQUAL:
				return bool(c == 0);
			case NOT_EQUAL:
				return bool(c != 0);
			case LESS:
				return bool(c < 0);
			case LESS_EQUAL:
				return bool(c <= 0);
			case GREATER:
				return bool(c > 0);
			default:
				return bool(c >= 0);
			}
		}
	}

	/** LIKE with % and _ wildcards and backslash escapes, ignoring case. */
	static boolean like(String pattern, String s) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
				.matcher(s).matches();
	}

	/** Numbers compare as numbers, everything else as text ignoring case. */
	static int compare(TypedValue a, TypedValue b) {
		if (a.getType() == DataType.NUMBER && b.getType() == DataType.NUMBER) {
			return new BigDecimal(a.asString("0").trim()).compareTo(new BigDecimal(b.asString("0").trim()));
		}
		return a.asString("").compareToIgnoreCase(b.asString(""));
	}

	static DataValue bool(boolean b) {
		return new DataValue(DataType.BOOLEAN, b ? "true" : "false");
	}

	@Override
	protected void copyChildren() {
		left = copy(left);
		right = copy(right);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		if (left != null) {
			left.accept(v);
		}
		if (right != null) {
			right.accept(v);
		}
	}
}
