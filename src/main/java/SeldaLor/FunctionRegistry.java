/*
 * Static registry filled once by the static block, with each function keyed by its upper-cased
 * name; get upper-cases the name it is asked for, so lookups ignore case. SimpleFunction wraps a
 * lambda Body, checks the argument count and, for functions added through simple(), answers NULL
 * for any NULL argument. isAggregate only recognises the five aggregate names and never consults
 * the map.
 */
package SeldaLor;

import java.math.RoundingMode;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SQL functions the engine evaluates on the client, by name (ignoring case). The aggregates
 * COUNT, SUM, AVG, MIN and MAX are not here: the engine computes them over groups of rows.
 */
public final class FunctionRegistry {
	/**
	 * ConcurrentHashMap lets register and get run from different threads without extra locking.
	 */
	private static final Map<String, FunctionBase> FUNCTIONS = new ConcurrentHashMap<>();

	/** A function given as a lambda over its (checked) arguments. */
	interface Body {
		Object apply(EvalContext context, Object[] args) throws Exception;
	}

	static final class SimpleFunction extends FunctionBase {
		private final Body body;
		/**
		 * True for every function added through simple(); false for those built directly, such as
		 * CONCAT, COALESCE and IFNULL, which must see NULL arguments.
		 */
		private final boolean nullIn;

		SimpleFunction(String name, int sqlType, int min, int max, boolean nullIn, Body body) {
			super(name, sqlType, min, max);
			this.body = body;
			this.nullIn = nullIn;
		}

		@Override
		public boolean ignoresNulls() {
			return nullIn;
		}

		@Override
		public Object evaluate(EvalContext context, Object[] args) throws Exception {
			// The count is checked before the NULL test; a max of -1 means no upper limit, so
			// CONCAT with five arguments passes.
			checkArgCount(args);
			// With nullIn set, LOWER(NULL) gives NULL without running the body.
			if (nullIn) {
				for (Object a : args) {
					if (a == null) {
						return null;
					}
				}
			}
			return body.apply(context, args);
		}
	}

	static {
		// A later registration under the same upper-cased name replaces an earlier one, so the
		// order of these calls decides which function wins.
		register(new ScalarFunctionAdapter("UPPER", new UpperFunction(), Types.VARCHAR, 1, 1));
		register(new ScalarFunctionAdapter("ROUND", new RoundFunction(), Types.DOUBLE, 2, 3));
		register(new ScalarFunctionAdapter("POWER", new PowerFunction(), Types.DOUBLE, 2, 2));
		register(new ScalarFunctionAdapter("SYSDATETIME", new SysDateTimeFunction(), Types.TIMESTAMP, 0, 0));
		register(new ContainsFunction());
		register(new SplitFunction());
		register(new TimeFromPartsFunction());
		// Locale.ROOT keeps case mapping independent of the default locale.
		simple("LOWER", Types.VARCHAR, 1, 1, (c, a) -> ValueConverter.toText(a[0], "").toLowerCase(Locale.ROOT));
		simple("CHAR_LENGTH", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toText(a[0], "").length());
		simple("LEN", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toText(a[0], "").length());
		simple("LENGTH", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toText(a[0], "").length());
		simple("TRIM", Types.VARCHAR, 1, 1, (c, a) -> ValueConverter.toText(a[0], "").trim());
		// Works on BigDecimal: FLOOR(-2.5) gives -3 and CEILING(-2.5) gives -2.
		simple("ABS", Types.DECIMAL, 1, 1, (c, a) -> ValueConverter.toDecimal(a[0]).abs());
		simple("FLOOR", Types.DECIMAL, 1, 1, (c, a) -> ValueConverter.toDecimal(a[0]).setScale(0, RoundingMode.FLOOR));
		simple("CEILING", Types.DECIMAL, 1, 1, (c, a) -> ValueConverter.toDecimal(a[0]).setScale(0, RoundingMode.CEILING));
		// BigDecimal.remainder keeps the dividend's sign: MOD(-7, 3) gives -1, and a zero divisor
		// throws ArithmeticException.
		simple("MOD", Types.DECIMAL, 2, 2, (c, a) -> ValueConverter.toDecimal(a[0]).remainder(ValueConverter.toDecimal(a[1])));
		simple("SUBSTRING", Types.VARCHAR, 2, 3, FunctionRegistry::substring);
		// The count is clamped to 0..length: LEFT('abc', 5) gives 'abc' and LEFT('abc', -1) gives
		// ''.
		simple("LEFT", Types.VARCHAR, 2, 2, (c, a) -> {
			String s = ValueConverter.toText(a[0], "");
			return s.substring(0, Math.max(0, Math.min(s.length(), ValueConverter.toInt(a[1], 0))));
		});
		simple("REPLACE", Types.VARCHAR, 3, 3, (c, a) -> ValueConverter.toText(a[0], "").replace(ValueConverter.toText(a[1], ""),
				ValueConverter.toText(a[2], "")));
		// The position is 1-based and 0 when absent, because indexOf gives -1: INSTR('hello', 'l')
		// is 2 + 1 = 3.
		simple("INSTR", Types.INTEGER, 2, 2, (c, a) -> ValueConverter.toText(a[0], "").indexOf(ValueConverter.toText(a[1], "")) + 1);
		simple("YEAR", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toTimestamp(a[0]).toLocalDateTime().getYear());
		simple("MONTH", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toTimestamp(a[0]).toLocalDateTime().getMonthValue());
		simple("DAY", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toTimestamp(a[0]).toLocalDateTime().getDayOfMonth());
		simple("HOUR", Types.INTEGER, 1, 1, (c, a) -> ValueConverter.toTimestamp(a[0]).toLocalDateTime().getHour());
		// the id of the item the connection's last INSERT added (LAST_INSERT_ID() is asked as this)
		simple("SCOPE_IDENTITY", Types.INTEGER, 0, 0, (c, a) -> c.getSettings() instanceof ConnectionContext
				? ((ConnectionContext) c.getSettings()).getLastIdentity() : null);
		// Keyed by the FunctionNames constants, so these names match what
		// FunctionNames.getFunctionName returns.
		register(new SimpleFunction(FunctionNames.DATABASE, Types.VARCHAR, 0, 0, false, (c, a) -> InformationSchema.sessionValue(c, FunctionNames.DATABASE)));
		register(new SimpleFunction(FunctionNames.USER, Types.VARCHAR, 0, 0, false, (c, a) -> InformationSchema.sessionValue(c, FunctionNames.USER)));
		register(new MinuteFunction());
		register(new IsDateFunction());
		register(new StringToDateFunction());
		// No upper limit on arguments, and because nullIn is false a NULL argument does not make
		// the whole result NULL.
		register(new SimpleFunction("CONCAT", Types.VARCHAR, 1, -1, false, (c, a) -> {
			StringBuilder sb = new StringBuilder();
			for (Object o : a) {
				sb.append(ValueConverter.toText(o, ""));
			}
			return sb.toString();
		}));
		// Returns the first non-null argument unconverted, so the object's class can differ from
		// the declared VARCHAR type.
		register(new SimpleFunction("COALESCE", Types.VARCHAR, 1, -1, false, (c, a) -> {
			for (Object o : a) {
				if (o != null) {
					return o;
				}
			}
			return null;
		}));
		register(new SimpleFunction("IFNULL", Types.VARCHAR, 2, 2, false, (c, a) -> a[0] != null ? a[0] : a[1]));
		register(new SimpleFunction("ISNULL", Types.VARCHAR, 2, 2, false, (c, a) -> a[0] != null ? a[0] : a[1]));
		// Gives NULL only when both arguments are non-null and compare equal; NULLIF(NULL, x)
		// returns a[0], which is NULL.
		register(new SimpleFunction("NULLIF", Types.VARCHAR, 2, 2, false,
				(c, a) -> a[0] != null && a[1] != null && ValueConverter.compare(a[0], a[1]) == 0 ? null : a[0]));
		// Reads the clock on each evaluation, so two rows can get different values.
		register(new SimpleFunction("NOW", Types.TIMESTAMP, 0, 0, false, (c, a) -> new Timestamp(System.currentTimeMillis())));
		register(new CastFunction());
	}

	private FunctionRegistry() {
	}

	private static void simple(String name, int sqlType, int min, int max, Body body) {
		register(new SimpleFunction(name, sqlType, min, max, true, body));
	}

	public static void register(FunctionBase f) {
		FUNCTIONS.put(f.getName().toUpperCase(Locale.ROOT), f);
	}

	/** The function of that name, or null. */
	public static FunctionBase get(String name) {
		String n = name.toUpperCase(Locale.ROOT);
		return FUNCTIONS.get(n);
	}

	public static boolean isAggregate(String name) {
		// A null name becomes "", so it is not an aggregate.
		String n = name == null ? "" : name.toUpperCase(Locale.ROOT);
		return n.equals("COUNT") || n.equals("SUM") || n.equals("AVG") || n.equals("MIN") || n.equals("MAX");
	}

	/**
	 * SQL-style 1-based SUBSTRING: SUBSTRING('hello', 2, 3) gives start 2, from 1 and end min(5,
	 * 4) = 4, so "ell"; a start below 1 is raised to 1; SUBSTRING('abc', 10) gives from = min(3,
	 * 9) = 3 and an empty result; a negative length also yields "".
	 */
	private static Object substring(EvalContext c, Object[] a) throws Exception {
		String s = ValueConverter.toText(a[0], "");
		int start = Math.max(1, ValueConverter.toInt(a[1], 1));
		int len = a.length > 2 ? ValueConverter.toInt(a[2], s.length()) : s.length();
		int from = Math.min(s.length(), start - 1);
		return s.substring(from, Math.max(from, Math.min(s.length(), from + Math.max(0, len))));
	}
}
