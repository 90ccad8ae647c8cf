package SeldaLor;

/**
 * An SQL scalar function the engine evaluates on the client: its name, result type
 * (java.sql.Types) and the number of arguments it takes. Subclasses override one of the evaluate
 * forms (they differ only in the name of the context type).
 */
public abstract class FunctionBase {
	protected final ValueConverter converter = new ValueConverter();
	protected final DateCast dateCast = new DateCast();
	private final String name;
	private final int sqlType;
	private final int minArgs;
	private final int maxArgs;

	protected FunctionBase(String name, int sqlType, int minArgs, int maxArgs) {
		this.name = name;
		this.sqlType = sqlType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public int getMinArgs() {
		return minArgs;
	}

	public int getMaxArgs() {
		return maxArgs;
	}

	/**
	 * The evaluate forms pass down from EvalContext to EvaluationContext to EvaluationScope, so a
	 * subclass that overrides none of them ends in the error below.
	 */
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		return evaluate(EvaluationContext.of(context), args);
	}

	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		return evaluate(EvaluationScope.of(context), args);
	}

	public Object evaluate(EvaluationScope context, Object[] args) throws Exception {
		throw ErrorFactory.create("Function", "The function {0} cannot be evaluated.", name);
	}

	/** Whether the result depends only on the arguments (so the source may be asked for it). */
	public boolean isDeterministic() {
		return true;
	}

	/** True when a NULL argument makes the result NULL without calling the function. */
	public boolean ignoresNulls() {
		return false;
	}

	protected boolean isNull(Object value) {
		return value == null;
	}

	/** Fails unless the number of arguments is between the function's least and most. */
	protected void checkArgCount(Object[] args) throws InfoException {
		// A null args array counts as zero arguments.
		int n = args == null ? 0 : args.length;
		// A negative maxArgs means no upper bound; CONCAT, registered with -1, takes any number
		// from one up.
		if (n < minArgs || maxArgs >= 0 && n > maxArgs) {
			// The placeholders are {0} name, {1} least, {2} most and {3} given; the single-count
			// message leaves {2} out.
			throw ErrorFactory.create("Function", minArgs == maxArgs ? "The function {0} takes {1} argument(s), but {3} were given."
					: "The function {0} takes {1} to {2} arguments, but {3} were given.", name, minArgs, maxArgs, n);
		}
	}

	/**
	 * checkArguments, validateArgs and checkParameters all run the same count check under the
	 * names subclasses call.
	 */
	protected void checkArguments(Object[] args) throws InfoException {
		checkArgCount(args);
	}

	protected void validateArgs(Object[] args) throws InfoException {
		checkArgCount(args);
	}

	protected void checkParameters(Object[] args) throws InfoException {
		checkArgCount(args);
	}

	/** A boolean option of the connection (e.g. a function setting), or the default. */
	protected boolean getBooleanOption(EvalContext context, String name, boolean def) {
		// A missing context or setting yields def.
		return PlatformUtil.parseBoolean(context == null ? null : context.getSetting(name, null), def);
	}

	protected boolean getBooleanOption(DateContext context, String name, boolean def) {
		return PlatformUtil.parseBoolean(context == null ? null : context.getProperty(name), def);
	}

	/**
	 * What the function gives, before it runs: by default a column of the function's type, not
	 * deterministic unless the function is and every argument is constant.
	 */
	public SqlExpression createExpression(SqlExpression[] args) throws Exception {
		boolean constant = true;
		for (SqlExpression a : args) {
			// A null argument, or one without a constant value, makes the whole call non-constant.
			constant &= a != null && a.getConstant() != null;
		}
		int type = sqlType;
		int precision = SqlTypeInfo.getDefaultPrecision(type);
		// Precision, column size and scale all come from SqlTypeInfo's defaults for the function's
		// type.
		ColumnInfo c = new ColumnInfo(-1, "", "", "", "", name, name, type, 0, SqlTypeInfo.getColumnSize(type, precision), precision,
				SqlTypeInfo.getDefaultScale(type), false, false, false, true, true, isDeterministic() && constant, false, null, null, null);
		return new ColumnExpression(c, null);
	}
}
