package SeldaLor;

/**
 * A relative date range such as NEXT_N_YEARS(n): a half-open [start, end) pair of DATETIME
 * literals computed from today. The engine rewrites "column = RANGE(n)" into
 * "column >= start AND column < end" before the query is planned, so the source can take it.
 */
public abstract class DateRange {
	protected final DateContext context;
	/** The n of the range; 1 when it takes no argument. */
	protected int count = 1;

	protected DateRange(DateContext context) {
		this.context = context;
	}

	/** The function name the range is written with. */
	public abstract String getName();

	/** The first instant in the range. */
	public abstract TypedLiteral getStart();

	/** The first instant after the range. */
	public abstract TypedLiteral getEnd();

	public void setCount(int count) {
		this.count = count;
	}

	/** The range of that name over the context, or null when the name is no range. */
	public static DateRange of(String name, DateContext context) {
		if (name == null) {
			return null;
		}
		// Each call builds new range objects, so a count set on the returned range touches no
		// other lookup. Names match ignoring case.
		for (DateRange r : new DateRange[] { new NextNYearsRange(context), new NextWeeksRange(context), new NextYearDateField(context) }) {
			if (r.getName().equalsIgnoreCase(name)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The condition with each "x = RANGE(n)" replaced by "x >= start AND x < end" (and "x <> RANGE(n)"
	 * by "x < start OR x >= end"); other parts are kept as they are.
	 */
	public static TranslatedExpression expand(TranslatedExpression e, DateContext context) throws Exception {
		if (e instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) e;
			TranslatedExpression a = expand(l.getLeft(), context);
			TranslatedExpression b = expand(l.getRight(), context);
			// When neither side changed, the same node comes back, so an unexpanded tree stays as
			// it was.
			return a == l.getLeft() && b == l.getRight() ? e : new LogicalExpression(a, l.getOperator(), b);
		}
		if (!(e instanceof ComparisonExpression)) {
			return e;
		}
		ComparisonExpression c = (ComparisonExpression) e;
		// Only = and <> with the function call on the right are rewritten; "RANGE(n) = x" stays as
		// written.
		if (!(c.getRight() instanceof FunctionExpression) || c.getOperator() != Operator.EQUAL && c.getOperator() != Operator.NOT_EQUAL) {
			return e;
		}
		FunctionExpression f = (FunctionExpression) c.getRight();
		DateRange range = of(f.getName(), context);
		if (range == null) {
			return e;
		}
		if (f.getArguments().size() > 1) {
			throw ErrorFactory.create("QueryException", "The date range {0} takes at most one argument.", f.getName());
		}
		if (f.getArguments().size() == 1) {
			range.setCount(ValueConverter.toInt(ValueConverter.fromTyped(f.getArguments().get(0).evaluate()), 1));
		}
		TranslatedExpression x = c.getLeft();
		if (c.getOperator() == Operator.EQUAL) {
			// The second comparison gets a clone of x, so the two comparisons share no node.
			return new LogicalExpression(new ComparisonExpression(x, Operator.GREATER_EQUAL, range.getStart()), LogicalOperator.And,
					new ComparisonExpression((TranslatedExpression) x.clone(), Operator.LESS, range.getEnd()));
		}
		// <> becomes the complement of the half-open range: before start, or at or after end.
		return new LogicalExpression(new ComparisonExpression(x, Operator.LESS, range.getStart()), LogicalOperator.Or,
				new ComparisonExpression((TranslatedExpression) x.clone(), Operator.GREATER_EQUAL, range.getEnd()));
	}
}
