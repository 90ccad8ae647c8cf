package SeldaLor;

/**
 * An SQL function that is a text formatter (UPPER, ROUND, POWER): its arguments go in as text,
 * and a numeric result comes back as a number.
 */
public class ScalarFunctionAdapter extends FunctionBase {
	private final ScalarFunction function;
	private final boolean numeric;

	public ScalarFunctionAdapter(String name, ScalarFunction function, int sqlType, int minArgs, int maxArgs) {
		super(name, sqlType, minArgs, maxArgs);
		this.function = function;
		this.numeric = TypeNames.isNumeric(sqlType);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		checkArgCount(args);
		String[] text = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			text[i] = ValueConverter.toText(args[i], null);
			// A numeric function returns null on any null argument without being called; text ones
			// get the null.
			if (text[i] == null && numeric) {
				return null;
			}
		}
		String result = function.evaluate(text);
		// Only a numeric, non-null result becomes a decimal; text comes back as text.
		return numeric && result != null ? ValueConverter.toDecimal(result) : result;
	}
}
