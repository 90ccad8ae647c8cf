package SeldaLor;

/** The condition the rows of a table read are to meet, over the query it comes from. */
public class RowFilter extends FilterExpression {
	/**
	 * Only hands the condition and its query on to FilterExpression.
	 */
	public RowFilter(TranslatedExpression condition, ParsedQuery query) {
		super(condition, query);
	}
}
