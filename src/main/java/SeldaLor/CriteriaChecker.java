package SeldaLor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks the WHERE condition of a statement: it must have a truth value (not a text, a date, a
 * list or a pair), and it may not use an aggregate function outside a sub-select.
 */
public class CriteriaChecker {
	private static final Set<String> AGGREGATES = new HashSet<>(
			Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX", "GROUP_CONCAT", "STDDEV", "VARIANCE"));

	/** Throws for the first problem of the context element's WHERE condition. */
	public void check(SqlContext context) throws Exception {
		BaseElement element = context.getElement();
		TranslatedExpression criteria = element == null ? null : element.getCriteria();
		// A statement without WHERE has nothing to check.
		if (criteria == null) {
			return;
		}
		if (!isCondition(criteria)) {
			throw new InfoException("QueryException",
					MessageFormatter.format("The WHERE clause needs a condition, not '{0}'.", criteria));
		}
		// Only functions on the condition's own level are checked, so aggregates inside a
		// sub-select pass.
		for (FunctionExpression f : ElementScan.of(criteria).ownLevel().functions) {
			// The name is uppercased for the lookup, so count(*) is caught like COUNT(*).
			if (f.getName() != null && AGGREGATES.contains(f.getName().toUpperCase())) {
				throw new InfoException("QueryException", MessageFormatter
						.format("The aggregate function {0} is not allowed in the WHERE clause; use HAVING.", f.getName().toUpperCase()));
			}
		}
	}

	/**
	 * Comparisons, AND/OR/NOT, columns, functions, arithmetic, CASE, sub-selects and parameters
	 * may have a truth value (a number is true when not zero); literals only if they are boolean,
	 * numbers or NULL; lists and pairs never.
	 */
	private static boolean isCondition(TranslatedExpression e) {
		if (e instanceof BooleanExpression) {
			return true;
		}
		// A CacheEntry skips the literal-type rule and is judged by the final rule instead.
		if (e.isLiteral() && !(e instanceof CacheEntry)) {
			DataType t = e.getDataValue().getType();
			return t == DataType.BOOLEAN || t == DataType.NUMBER || t == DataType.NULL;
		}
		// Anything that is neither a list nor a pair may stand as a condition; a nonzero number
		// counts as true.
		return !(e instanceof ListExpression || e instanceof PairExpression);
	}
}
