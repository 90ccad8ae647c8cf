package SeldaLor;

/**
 * A rewrite pass that changes a statement in place and hands it on to the next pass of its chain.
 * The engine's passes work on its own copy of a select (BaseReference): apply rewrites a parsed
 * select through such a copy and writes the result back into it.
 */
public abstract class Rewriter extends QueryRewriter {
	protected final Rewriter next;
	protected final DateContext context;

	protected Rewriter(Rewriter next, DateContext context) {
		super(next, null);
		this.next = next;
		this.context = context;
	}

	/** Rewrites the element in place. */
	public abstract void rewrite(BaseElement el, RuleSet ruleSet) throws Exception;

	/** Runs this pass, then the rest of the chain, over the statement (see the class comment). */
	public void apply(BaseElement el, RuleSet ruleSet) throws Exception {
		// This pass runs first, so later passes see its changes.
		rewriteInPlace(el, ruleSet);
		if (next != null) {
			next.apply(el, ruleSet);
		}
	}

	/** This pass alone over the statement; a parsed select is rewritten as the engine's copy and written back. */
	void rewriteInPlace(BaseElement el, RuleSet ruleSet) throws Exception {
		// A BaseReference is already the engine's copy and is rewritten directly.
		if (el instanceof QueryStatement && !(el instanceof BaseReference)) {
			// Changes reach el only through the copyFrom after rewrite.
			BaseReference ref = BaseReference.of((QueryStatement) el);
			rewrite(ref, ruleSet);
			((QueryStatement) el).copyFrom(ref);
		} else {
			rewrite(el, ruleSet);
		}
	}

	/** The catalog form: the chain runs with the catalog's context as its rule set. */
	@Override
	public void rewrite(BaseElement query, Catalog catalog) throws Exception {
		// A null catalog or a RuleSet is passed as is; any other catalog is wrapped in a RuleSet
		// over its context.
		apply(query, catalog == null || catalog instanceof RuleSet ? (RuleSet) catalog : new RuleSet(catalog.getContext()));
	}
}
