package SeldaLor;

/**
 * A statement with a row window: its LIMIT and OFFSET counts, each null when not given.
 */
public interface LimitElement {
	/**
	 * Either count may be absent on its own, so callers check each one for null.
	 */
	TranslatedExpression getLimit();

	TranslatedExpression getOffset();
}
