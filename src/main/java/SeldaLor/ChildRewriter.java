package SeldaLor;

/**
 * Hands the statements directly under an element (sub-selects of its FROM items and expressions,
 * united queries) to a rewrite pass, each rewritten in place.
 */
public class ChildRewriter implements Visitor {
	private final Rewriter rewriter;
	private final DateContext context;
	private final RuleSet ruleSet;

	public ChildRewriter(Rewriter rewriter, DateContext context, RuleSet ruleSet) {
		this.rewriter = rewriter;
		this.context = context;
		// A rule set is built from the context only when none was given and a context exists; with
		// both null it stays null.
		this.ruleSet = ruleSet != null || context == null ? ruleSet : new RuleSet(context);
	}

	@Override
	public void visit(BaseElement node) throws InfoException {
		try {
			rewriter.rewriteInPlace(node, ruleSet);
		} catch (InfoException e) {
			throw e;
		} catch (Exception e) {
			throw new InfoException("QueryException", PlatformUtil.getMessage(e), e);
		}
	}

	/** A FROM item that is a sub-select: the sub-select. */
	@Override
	public void visit(QualifiedName cte) throws InfoException {
		// A plain table reference has nothing to rewrite.
		if (cte.isSubquery()) {
			visit(cte.getSubquery());
		}
	}

	/** A sub-select in an expression: the sub-select. */
	@Override
	public void visit(CacheEntry ce) throws InfoException {
		// Goes through the translator case, so only an entry that is a SubqueryExpression reaches
		// the rewriter.
		visit((SqlTranslator) ce);
	}

	@Override
	public void visit(SqlTranslator ste) throws InfoException {
		if (ste instanceof SubqueryExpression) {
			visit(((SubqueryExpression) ste).getQuery());
		}
	}
}
