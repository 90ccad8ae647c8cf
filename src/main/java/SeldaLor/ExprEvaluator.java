/*
 * Computes the value of one translated expression for the current row of a RowFrame. eval picks a
 * case by the node's class. Columns are read from the frame chain, inner frame first and then its
 * parents. Parameters and @variables come from the EvalContext, and sub-selects go to the
 * SubqueryRunner together with the current frame. A function call first passes through the
 * TRANSLATORS rewriters. It then goes either to aggregate(), which walks the frame's group by
 * making each row the frame's current row in turn, or to a FunctionRegistry function. Arithmetic
 * works in BigDecimal, and normalize turns whole results back into Long.
 */
package SeldaLor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Evaluates expressions of the tree on rows on the client, with SQL's NULL rules: a comparison
 * or arithmetic with NULL is NULL, AND/OR use three-valued logic, and a filter keeps only rows
 * whose condition is true. Aggregates (COUNT, SUM, AVG, MIN, MAX) work on the frame's group.
 */
public class ExprEvaluator {
	/** Runs a sub-select for IN, EXISTS and scalar sub-queries. */
	public interface SubqueryRunner {
		/**
		 * Gets the current frame as outer, for sub-selects that read its columns.
		 */
		Table run(QueryStatement query, RowFrame outer) throws Exception;
	}

	private final EvalContext context;
	private final SubqueryRunner subqueries;

	public ExprEvaluator(EvalContext context, SubqueryRunner subqueries) {
		this.context = context;
		this.subqueries = subqueries;
	}

	public EvalContext getContext() {
		return context;
	}

	/** True only when the condition is true for the row (NULL and false both drop it). */
	public boolean test(TranslatedExpression condition, RowFrame frame) throws Exception {
		// A missing condition keeps every row.
		if (condition == null) {
			return true;
		}
		Object v = eval(condition, frame);
		return v != null && ValueConverter.toBoolean(v);
	}

	/**
	 * Checks the node's class in the order below. Any class not listed falls back to the node's
	 * own evaluate(), and its typed result is converted through fromTyped like a literal's.
	 */
	public Object eval(TranslatedExpression e, RowFrame f) throws Exception {
		if (e == null) {
			return null;
		}
		if (e instanceof TypedLiteral) {
			return ValueConverter.fromTyped(((TypedLiteral) e).getDataValue());
		}
		// Entry and predicate wrappers have no value of their own; they yield the value of their
		// inner expression.
		if (e instanceof ExpressionEntry) {
			return eval(((ExpressionEntry) e).getExpression(), f);
		}
		if (e instanceof Predicate) {
			return eval(((Predicate) e).getCondition(), f);
		}
		if (e instanceof ColumnAssignment) {
			return column((ColumnAssignment) e, f);
		}
		if (e instanceof ParameterExpression) {
			// A marker with no bound value is an error, not NULL.
			Param p = context.getParameters().getMarker(((ParameterExpression) e).getIndex());
			if (p == null) {
				throw ErrorFactory.create("QueryException", "No value was given for the parameter {0}.", ((ParameterExpression) e).getMarker());
			}
			return p.getValue();
		}
		if (e instanceof VariableExpression) {
			return variable((VariableExpression) e);
		}
		if (e instanceof FunctionExpression) {
			return function((FunctionExpression) e, f);
		}
		if (e instanceof LogicalExpression) {
			return logical((LogicalExpression) e, f);
		}
		if (e instanceof NotExpression) {
			Object v = eval(((NotExpression) e).getOperand(), f);
			// NOT of NULL stays NULL. Any other value is turned to a boolean and flipped.
			return v == null ? null : !ValueConverter.toBoolean(v);
		}
		if (e instanceof ComparisonExpression) {
			return compare((ComparisonExpression) e, f);
		}
		if (e instanceof OperatorExpression) {
			return arithmetic((OperatorExpression) e, f);
		}
		if (e instanceof CaseExpression) {
			return caseOf((CaseExpression) e, f);
		}
		if (e instanceof SubqueryExpression) {
			// A scalar sub-query yields the first column of its only row. It yields NULL when
			// there are no rows and fails when there are two or more.
			Table t = subqueries.run(((SubqueryExpression) e).getQuery(), f);
			if (t.getRowCount() > 1) {
				throw ErrorFactory.create("QueryException", "The sub-query returns more than one row.");
			}
			return t.getRowCount() == 0 ? null : t.getRows().get(0)[0];
		}
		if (e instanceof AllColumns) {
			// COUNT(*) never reaches this case, because aggregate() checks for AllColumns and does
			// not evaluate it.
			throw ErrorFactory.create("QueryException", "* is allowed only in a select list or COUNT(*).");
		}
		return ValueConverter.fromTyped(e.evaluate());
	}

	private Object column(ColumnAssignment c, RowFrame f) throws Exception {
		String table = c.getTableName();
		String name = c.getColumnName();
		// Only the current frame's output labels are checked, not those of its parents, and only
		// for an unqualified name.
		if (f.outputLabels != null && table == null) {
			for (int i = 0; i < f.outputLabels.length; i++) {
				if (name.equalsIgnoreCase(f.outputLabels[i])) {
					return f.output[i];
				}
			}
		}
		// The innermost frame that has the column wins, so an inner column hides an outer one of
		// the same name.
		for (RowFrame x = f; x != null; x = x.parent) {
			int i = x.indexOf(name, table);
			if (i >= 0) {
				// A frame that has the column but no current row yields NULL.
				return x.row == null ? null : x.row[i];
			}
		}
		throw unknownColumn(c);
	}

	/**
	 * Names the column as table.column when it is qualified, e.g. [t.id], otherwise by its name
	 * alone, e.g. [id].
	 */
	static InfoException unknownColumn(ColumnAssignment c) {
		String table = c.getTableName();
		return ErrorFactory.create("QueryException", "The column [{0}] does not exist.",
				table == null ? c.getColumnName() : table + "." + c.getColumnName());
	}

	/** Fails with the engine's error when a column the expression names is in no frame (nor among the labels when allowed). */
	public static void validate(TranslatedExpression e, RowFrame f, String[] labels) throws Exception {
		// Follows the same lookup as column() but reads no row, so it can run before any row
		// exists; labels take the place of the frame's output labels.
		if (e instanceof ColumnAssignment) {
			ColumnAssignment c = (ColumnAssignment) e;
			if (labels != null && c.getTableName() == null) {
				for (String l : labels) {
					if (c.getColumnName().equalsIgnoreCase(l)) {
						return;
					}
				}
			}
			for (RowFrame x = f; x != null; x = x.parent) {
				if (x.indexOf(c.getColumnName(), c.getTableName()) >= 0) {
					return;
				}
			}
			throw unknownColumn(c);
		}
		// children() does not go into sub-queries, so columns inside a sub-select are not checked
		// here.
		for (TranslatedExpression child : children(e)) {
			validate(child, f, labels);
		}
	}

	private Object variable(VariableExpression v) throws Exception {
		// An @variable is looked up by name in the same parameter list that holds the markers, and
		// an unbound one is an error.
		Param p = context.getParameters().get(v.getVariableName());
		if (p == null) {
			throw ErrorFactory.create("QueryException", "No value was given for the parameter @{0}.", v.getVariableName());
		}
		return p.getValue();
	}

	/** The rewriters of function calls the engine runs before it evaluates a call. */
	static final FunctionSupport[] TRANSLATORS = { new CharLengthFunction(), new TimestampCastRewriter(), new CastTypeRewriter(),
			new IndexOfRewriter(new NameMapper(), -1, false, false) };

	/** The call as the engine evaluates it, after the function rewriters. */
	static FunctionExpression translated(FunctionExpression fe) throws Exception {
		// A rewrite into a new call restarts the scan from the first rewriter. A rewrite into
		// anything other than a call is ignored here, and the scan goes on with the next rewriter.
		for (FunctionSupport t : TRANSLATORS) {
			if (t.isSupported(fe)) {
				TranslatedExpression x = t.translate(fe);
				if (x != fe && x instanceof FunctionExpression) {
					return translated((FunctionExpression) x);
				}
			}
		}
		return fe;
	}

	private Object function(FunctionExpression fe, RowFrame f) throws Exception {
		// Unlike translated(), the first rewriter that changes the call ends the search, and its
		// result, of any kind, is evaluated; eval rewrites it again if it is still a call.
		for (FunctionSupport t : TRANSLATORS) {
			if (t.isSupported(fe)) {
				TranslatedExpression x = t.translate(fe);
				if (x != fe) {
					return eval(x, f);
				}
			}
		}
		String name = fe.getName();
		ExpressionList<TranslatedExpression> args = fe.getArguments();
		// Aggregates are caught before the registry lookup, so they never reach a FunctionBase.
		// The name is upper-cased because aggregate() compares it with upper-case names.
		if (FunctionRegistry.isAggregate(name)) {
			return aggregate(name.toUpperCase(), args, f, fe.isDistinct());
		}
		FunctionBase fn = FunctionRegistry.get(name);
		if (fn == null) {
			throw ErrorFactory.create("Function", "The function {0} is not supported.", name);
		}
		// All arguments are evaluated first, left to right, so a registry function gets NULL
		// arguments as null values and treats them itself.
		Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = eval(args.get(i), f);
		}
		return fn.evaluate(context, values);
	}

	private Object aggregate(String name, ExpressionList<TranslatedExpression> args, RowFrame f, boolean distinct) throws Exception {
		if (args.size() != 1) {
			throw ErrorFactory.create("Function", "The function {0} takes {1} argument(s), but {3} were given.", name, 1, 1, args.size());
		}
		// f.group is null outside a grouped frame and also while an aggregate is running (it is
		// cleared below), so an aggregate nested in another's argument fails here.
		if (f.group == null) {
			throw ErrorFactory.create("QueryException", "The aggregate {0} is not allowed here.", name);
		}
		TranslatedExpression arg = args.get(0);
		boolean star = arg instanceof AllColumns;
		long count = 0;
		BigDecimal sum = null;
		Object best = null;
		Set<Object> seen = new HashSet<>();
		// Each group row becomes the frame's current row in turn; finally restores both row and
		// group even when an argument fails.
		Object[] saved = f.row;
		List<Object[]> group = f.group;
		f.group = null;
		try {
			for (Object[] r : group) {
				f.row = r;
				// COUNT(*) evaluates nothing and counts every group row.
				Object v = star ? Boolean.TRUE : eval(arg, f);
				// Every aggregate skips NULLs. With DISTINCT, a value whose group key was already
				// seen is skipped too, so COUNT(DISTINCT x) over 1, 1, 2, NULL gives 2.
				if (v == null || distinct && !seen.add(Decomposer.groupKey(v))) {
					continue;
				}
				count++;
				// SUM and AVG add in BigDecimal; a value toDecimal cannot convert makes the whole
				// aggregate fail.
				if (name.equals("SUM") || name.equals("AVG")) {
					BigDecimal d = ValueConverter.toDecimal(v);
					sum = sum == null ? d : sum.add(d);
				} else if (name.equals("MIN") && (best == null || ValueConverter.compare(v, best) < 0)
						|| name.equals("MAX") && (best == null || ValueConverter.compare(v, best) > 0)) {
					// Only a strictly smaller (MIN) or greater (MAX) value replaces best, so the
					// first of equal values is kept.
					best = v;
				}
			}
		} finally {
			f.row = saved;
			f.group = group;
		}
		switch (name) {
		case "COUNT":
			// A long, and 0 for an empty group or one with only NULLs.
			return count;
		case "SUM":
			// NULL, not 0, when no non-NULL value was added.
			return sum;
		case "AVG":
			// Divides to 16 significant digits and drops trailing zeros. For 1, 2, 2 the sum 5
			// over count 3 gives 1.666666666666667; for 2 and 4 it gives 3.
			return sum == null ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64).stripTrailingZeros();
		default:
			// MIN or MAX, which is NULL when every value was NULL.
			return best;
		}
	}

	/**
	 * Short-circuits: for AND a false left side returns false without evaluating the right, and
	 * for OR a true left side returns true. Otherwise NULL spreads only if neither side decides,
	 * so NULL AND true is NULL but NULL AND false is false.
	 */
	private Object logical(LogicalExpression e, RowFrame f) throws Exception {
		boolean and = e.getOperator() == LogicalOperator.And;
		Object l = eval(e.getLeft(), f);
		if (l != null && ValueConverter.toBoolean(l) != and) {
			return !and;
		}
		Object r = eval(e.getRight(), f);
		if (r != null && ValueConverter.toBoolean(r) != and) {
			return !and;
		}
		return l == null || r == null ? null : and;
	}

	private Object compare(ComparisonExpression c, RowFrame f) throws Exception {
		Operator op = c.getOperator();
		switch (op) {
		// Always false, and no operand is evaluated.
		case FALSE:
			return false;
		case EXISTS:
			// True when the sub-select returns any row; never NULL.
			return subqueries.run(((SubqueryExpression) c.getRight()).getQuery(), f).getRowCount() > 0;
		case IS:
		case IS_NOT: {
			Object l = eval(c.getLeft(), f);
			Object r = eval(c.getRight(), f);
			// IS compares the two sides as booleans, so x IS TRUE holds for any value toBoolean
			// makes true. With a NULL right side it tests for NULL. The result is never NULL.
			boolean same = r == null ? l == null : l != null && ValueConverter.toBoolean(l).equals(ValueConverter.toBoolean(r));
			return op == Operator.IS ? same : !same;
		}
		case IN:
		case NOT_IN: {
			// The items are evaluated before the NULL check on the left side, so their errors
			// still surface when the left side is NULL.
			Object l = eval(c.getLeft(), f);
			List<Object> items = new ArrayList<>();
			if (c.getRight() instanceof SubqueryExpression) {
				for (Object[] r : subqueries.run(((SubqueryExpression) c.getRight()).getQuery(), f).getRows()) {
					items.add(r[0]);
				}
			} else if (c.getRight() instanceof ListExpression) {
				for (TranslatedExpression x : ((ListExpression) c.getRight()).getItems()) {
					items.add(eval(x, f));
				}
			} else {
				items.add(eval(c.getRight(), f));
			}
			if (l == null) {
				return null;
			}
			// A match decides at once; otherwise a NULL item makes the answer unknown. For
			// example, 3 IN (1, NULL) is NULL, 3 NOT IN (1, NULL) is NULL too, and 3 IN (1, 2) is
			// false.
			boolean sawNull = false;
			for (Object x : items) {
				if (x == null) {
					sawNull = true;
				} else if (ValueConverter.compare(l, x) == 0) {
					return op == Operator.IN;
				}
			}
			return sawNull ? null : op != Operator.IN;
		}
		case BETWEEN:
		case NOT_BETWEEN: {
			// Both bounds are inclusive, so 5 BETWEEN 1 AND 5 is true. A NULL in the value or
			// either bound gives NULL.
			PairExpression p = (PairExpression) c.getRight();
			Object v = eval(c.getLeft(), f);
			Object lo = eval(p.getLeft(), f);
			Object hi = eval(p.getRight(), f);
			if (v == null || lo == null || hi == null) {
				return null;
			}
			boolean in = ValueConverter.compare(v, lo) >= 0 && ValueConverter.compare(v, hi) <= 0;
			return op == Operator.BETWEEN ? in : !in;
		}
		default:
			Object l = eval(c.getLeft(), f);
			Object r = eval(c.getRight(), f);
			if (l == null || r == null) {
				return null;
			}
			// Both sides are turned to text, so numbers can be matched; the right operand is
			// passed first, then the left.
			if (op == Operator.LIKE || op == Operator.NOT_LIKE) {
				boolean m = ComparisonExpression.like(ValueConverter.toText(r, ""), ValueConverter.toText(l, ""));
				return op == Operator.LIKE ? m : !m;
			}
			// The remaining operators rest on the sign of ValueConverter.compare; the last default
			// answers >=.
			int k = ValueConverter.compare(l, r);
			switch (op) {
			case EQUAL:
				return k == 0;
			case NOT_EQUAL:
				return k != 0;
			case LESS:
				return k < 0;
			case LESS_EQUAL:
				return k <= 0;
			case GREATER:
				return k > 0;
			default:
				return k >= 0;
			}
		}
	}

	private Object arithmetic(OperatorExpression e, RowFrame f) throws Exception {
		// A missing left side counts as 0, so an operator with only a right side, as in -x, works
		// as 0 - x.
		Object l = e.getLeft() == null ? 0 : eval(e.getLeft(), f);
		Object r = eval(e.getRight(), f);
		if (l == null || r == null) {
			return null;
		}
		String op = e.getOperator();
		// || always joins as text, so 1 || 2 gives "12".
		if (op.equals("||")) {
			return ValueConverter.toText(l, "") + ValueConverter.toText(r, "");
		}
		// + on two non-numbers (with a left side that is not a Date) first tries both as numbers.
		// '1' + '2' gives 3, but 'a' + 'b' fails the conversion and gives 'ab'.
		if (op.equals("+") && !(l instanceof Number) && !(r instanceof Number) && !(l instanceof java.util.Date)) {
			try {
				ValueConverter.toDecimal(l);
				ValueConverter.toDecimal(r);
			} catch (InfoException notNumbers) {
				return ValueConverter.toText(l, "") + ValueConverter.toText(r, "");
			}
		}
		// All other arithmetic is in BigDecimal, so large values do not overflow a long; a value
		// toDecimal cannot convert fails here.
		BigDecimal a = ValueConverter.toDecimal(l);
		BigDecimal b = ValueConverter.toDecimal(r);
		BigDecimal result;
		switch (op) {
		case "+":
			result = a.add(b);
			break;
		case "-":
			result = a.subtract(b);
			break;
		case "*":
			result = a.multiply(b);
			break;
		case "/":
		case "%":
			// A zero divisor is an error for both / and %, not NULL.
			if (b.signum() == 0) {
				throw ErrorFactory.create("QueryException", "Division by zero.");
			}
			// / rounds to 16 significant digits, so 10 / 4 gives 2.5 and 1 / 3 gives
			// 0.3333333333333333. % keeps the sign of the left operand, as BigDecimal.remainder
			// does, so -7 % 3 gives -1.
			result = op.equals("/") ? a.divide(b, MathContext.DECIMAL64) : a.remainder(b);
			break;
		default:
			throw ErrorFactory.create("QueryException", "The operator {0} is not supported.", op);
		}
		return normalize(result);
	}

	/** Whole numbers as Long, others as BigDecimal without trailing zeros. */
	static Object normalize(BigDecimal d) {
		// For example, 2.50 strips to 2.5 and stays a BigDecimal; 4.00 strips to 4 and 1E+3 (scale
		// -3) to 1000, and both become Long. Whole values beyond long's range stay BigDecimal.
		BigDecimal s = d.stripTrailingZeros();
		if (s.scale() <= 0 && s.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && s.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
			return s.longValue();
		}
		return s;
	}

	private Object caseOf(CaseExpression c, RowFrame f) throws Exception {
		// The operand is evaluated once, not once for each WHEN. In the simple form a NULL operand
		// or NULL WHEN never matches, while the searched form goes through test(), so a NULL
		// condition counts as false. The first hit wins, and with no hit and no ELSE the result is
		// NULL.
		Object operand = c.getOperand() == null ? null : eval(c.getOperand(), f);
		for (int i = 0; i < c.getWhens().size(); i++) {
			boolean hit;
			if (c.getOperand() == null) {
				hit = test(c.getWhens().get(i), f);
			} else {
				Object w = eval(c.getWhens().get(i), f);
				hit = operand != null && w != null && ValueConverter.compare(operand, w) == 0;
			}
			if (hit) {
				return eval(c.getThens().get(i), f);
			}
		}
		return c.getElse() == null ? null : eval(c.getElse(), f);
	}

	/** True when the expression holds an aggregate call (outside sub-queries). */
	public static boolean hasAggregate(TranslatedExpression e) {
		// Children are checked before the node itself, so COUNT(x) + 1 is found through the
		// operator's left side.
		for (TranslatedExpression c : children(e)) {
			if (hasAggregate(c)) {
				return true;
			}
		}
		return e instanceof FunctionExpression && FunctionRegistry.isAggregate(((FunctionExpression) e).getName());
	}

	/** The child expressions of a node, without going into sub-queries. */
	public static List<TranslatedExpression> children(TranslatedExpression e) {
		List<TranslatedExpression> list = new ArrayList<>();
		if (e instanceof FunctionExpression) {
			for (TranslatedExpression a : ((FunctionExpression) e).getArguments()) {
				list.add(a);
			}
		} else if (e instanceof OperatorExpression) {
			list.add(((OperatorExpression) e).getLeft());
			list.add(((OperatorExpression) e).getRight());
		} else if (e instanceof ComparisonExpression) {
			list.add(((ComparisonExpression) e).getLeft());
			list.add(((ComparisonExpression) e).getRight());
		} else if (e instanceof LogicalExpression) {
			list.add(((LogicalExpression) e).getLeft());
			list.add(((LogicalExpression) e).getRight());
		} else if (e instanceof NotExpression) {
			list.add(((NotExpression) e).getOperand());
		} else if (e instanceof ExpressionEntry) {
			list.add(((ExpressionEntry) e).getExpression());
		} else if (e instanceof Predicate) {
			list.add(((Predicate) e).getCondition());
		} else if (e instanceof ListExpression) {
			for (TranslatedExpression a : ((ListExpression) e).getItems()) {
				list.add(a);
			}
		} else if (e instanceof PairExpression) {
			list.add(((PairExpression) e).getLeft());
			list.add(((PairExpression) e).getRight());
		} else if (e instanceof CaseExpression) {
			CaseExpression c = (CaseExpression) e;
			// A CASE lists its operand, then all WHENs, then all THENs, then ELSE.
			list.add(c.getOperand());
			for (TranslatedExpression a : c.getWhens()) {
				list.add(a);
			}
			for (TranslatedExpression a : c.getThens()) {
				list.add(a);
			}
			list.add(c.getElse());
		}
		// Drops absent parts, such as a null left side or a CASE without operand or ELSE, so
		// callers can recurse without null checks.
		list.removeIf(x -> x == null);
		return list;
	}
}
