/*
 * Evaluates an arithmetic or concatenation node: the right side is evaluated first, then the left,
 * and a NULL on either side gives NULL. "||" joins the two values as text; every other operator
 * parses both sides as BigDecimal and returns the result as plain number text. copyChildren and
 * acceptChildren reach both children, skipping a missing left side.
 */
package SeldaLor;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Arithmetic and concatenation: left op right with op one of + - * / % ||; a unary minus has no
 * left side.
 */
public class OperatorExpression extends TranslatedExpression {
	private TranslatedExpression left;
	private final String operator;
	private TranslatedExpression right;

	public OperatorExpression(TranslatedExpression left, String operator, TranslatedExpression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public TranslatedExpression getLeft() {
		return left;
	}

	public TranslatedExpression getRight() {
		return right;
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		TypedValue r = right.evaluate();
		// With no left side this is a unary minus, computed as 0 minus right: -5 becomes 0 - 5 =
		// -5.
		TypedValue l = left == null ? new DataValue(DataType.NUMBER, "0") : left.evaluate();
		if (l.isNull() || r.isNull()) {
			return new DataValue(DataType.NULL, null);
		}
		if ("||".equals(operator)) {
			return new DataValue(DataType.STRING, l.asString("") + r.asString(""));
		}
		BigDecimal a;
		BigDecimal b;
		try {
			a = new BigDecimal(l.asString("0").trim());
			b = new BigDecimal(r.asString("0").trim());
		} catch (NumberFormatException e) {
			throw new InfoException("QueryException", MessageFormatter.format("'{0}' needs numbers.", operator));
		}
		BigDecimal x;
		switch (operator) {
		case "+":
			x = a.add(b);
			break;
		case "-":
			x = a.subtract(b);
			break;
		case "*":
			x = a.multiply(b);
			break;
		// Any operator not matched above ends here, so it divides unless it is "%". A zero divisor
		// gives NULL instead of throwing.
		default:
			if (b.signum() == 0) {
				return new DataValue(DataType.NULL, null);
			}
			// DECIMAL64 keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333 rather than
			// failing on the non-terminating expansion.
			x = "%".equals(operator) ? a.remainder(b) : a.divide(b, MathContext.DECIMAL64);
		}
		// The result is written without trailing zeros or an exponent: 2.50 * 2 = 5.00 gives "5",
		// and a result of 1E+1 is written "10".
		return new DataValue(DataType.NUMBER, x.stripTrailingZeros().toPlainString());
	}

	@Override
	protected void copyChildren() {
		left = copy(left);
		right = copy(right);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		// A unary minus has no left child to visit.
		if (left != null) {
			left.accept(v);
		}
		right.accept(v);
	}
}
