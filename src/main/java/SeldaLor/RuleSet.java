package SeldaLor;

/**
 * The catalog a chain of Rewriter passes works with: the columns of the tables the statement reads.
 */
public class RuleSet extends Catalog {
	/**
	 * Rewriter builds one from a catalog's context when given another kind.
	 */
	public RuleSet(DateContext context) {
		super(context);
	}
}
