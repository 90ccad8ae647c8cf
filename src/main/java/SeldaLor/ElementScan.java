package SeldaLor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One walk over a statement or an expression that keeps the sub-statements, column references
 * and function calls it meets, in order. {@link #ownLevel()} keeps only what belongs to the root
 * itself, not to its sub-statements.
 */
final class ElementScan implements Visitor {
	private final Object root;
	final List<BaseElement> statements = new ArrayList<>();
	final List<ColumnAssignment> columns = new ArrayList<>();
	final List<FunctionExpression> functions = new ArrayList<>();

	private ElementScan(Object root) {
		this.root = root;
	}

	static ElementScan of(BaseElement element) {
		ElementScan scan = new ElementScan(element);
		try {
			element.accept(scan);
		} catch (Exception e) {
			// Checked exceptions from accept are wrapped, so callers of of() need no throws
			// clause.
			throw new IllegalStateException(e);
		}
		return scan;
	}

	static ElementScan of(TranslatedExpression expression) {
		ElementScan scan = new ElementScan(expression);
		// A null expression gives an empty scan rather than an error.
		if (expression != null) {
			try {
				expression.accept(scan);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return scan;
	}

	@Override
	public void visit(BaseElement node) {
		// The root is compared by identity and never counts as its own sub-statement.
		if (node != root) {
			statements.add(node);
		}
	}

	@Override
	public void visit(CacheEntry ce) {
		if (ce instanceof ColumnAssignment) {
			columns.add((ColumnAssignment) ce);
		} else if (ce instanceof FunctionExpression) {
			functions.add((FunctionExpression) ce);
		}
	}

	@Override
	public void visit(QualifiedName cte) {
	}

	@Override
	public void visit(SqlTranslator ste) {
	}

	/**
	 * What lies at the root's own level: everything met under a sub-statement is dropped, and of
	 * the sub-statements only those directly under the root stay.
	 */
	ElementScan ownLevel() {
		// Keyed by identity, so a node is dropped only when that very node sits inside a
		// sub-statement, not when an equal one does.
		Map<Object, Boolean> nested = new IdentityHashMap<>();
		for (BaseElement s : statements) {
			// The sub-scan leaves out s itself, so s stays unless it lies inside another
			// sub-statement. For root R with subquery A that holds B, statements are [A, B]; the
			// scan of A marks B, so only A stays.
			ElementScan sub = of(s);
			for (Object o : sub.statements) {
				nested.put(o, Boolean.TRUE);
			}
			for (Object o : sub.columns) {
				nested.put(o, Boolean.TRUE);
			}
			for (Object o : sub.functions) {
				nested.put(o, Boolean.TRUE);
			}
		}
		ElementScan own = new ElementScan(root);
		for (BaseElement s : statements) {
			if (!nested.containsKey(s)) {
				own.statements.add(s);
			}
		}
		for (ColumnAssignment c : columns) {
			if (!nested.containsKey(c)) {
				own.columns.add(c);
			}
		}
		for (FunctionExpression f : functions) {
			if (!nested.containsKey(f)) {
				own.functions.add(f);
			}
		}
		return own;
	}
}
