package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces nodes of an expression tree as a visitor decides, rebuilding the nodes above a
 * replacement (the tree given is not changed); and replaces a join in a chain of FROM sources.
 */
public class ExpressionTransformer {
	protected ExpressionTransformer() {
	}

	/**
	 * The tree with the nodes the visitor picks replaced; the same object when nothing changed.
	 * Nodes below the top are handed to the visitor with the top as root. Children of nodes that
	 * are not rebuilt here (CASE, IN, BETWEEN, ...) are still shown to the visitor.
	 */
	public static TranslatedExpression transform(TranslatedExpression e, TranslatedExpression root, ExpressionVisitor v) {
		if (e == null) {
			return null;
		}
		// The children of a replaced node are not visited.
		if (v.shouldReplace(e, root)) {
			return v.replace(e, root);
		}
		// top is the outermost node, so every descendant sees the same root.
		TranslatedExpression top = root == null ? e : root;
		if (e instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) e;
			TranslatedExpression a = transform(l.getLeft(), top, v);
			TranslatedExpression b = transform(l.getRight(), top, v);
			// Children are compared by identity, and the node is rebuilt only if one changed.
			return a == l.getLeft() && b == l.getRight() ? e : new BinaryCondition(a, l.getOperator(), b);
		}
		if (e instanceof ComparisonExpression) {
			ComparisonExpression c = (ComparisonExpression) e;
			TranslatedExpression a = transform(c.getLeft(), top, v);
			TranslatedExpression b = transform(c.getRight(), top, v);
			// The rebuilt node keeps the operator as originally spelled.
			return a == c.getLeft() && b == c.getRight() ? e : new ComparisonExpression(a, c.getOperator(), c.getOperatorName(), b);
		}
		if (e instanceof OperatorExpression) {
			OperatorExpression o = (OperatorExpression) e;
			TranslatedExpression a = transform(o.getLeft(), top, v);
			TranslatedExpression b = transform(o.getRight(), top, v);
			return a == o.getLeft() && b == o.getRight() ? e : new OperatorExpression(a, o.getOperator(), b);
		}
		if (e instanceof Predicate) {
			TranslatedExpression inner = transform(((Predicate) e).getCondition(), top, v);
			return inner == ((Predicate) e).getCondition() ? e : new Predicate(inner);
		}
		if (e instanceof ParenthesizedExpression) {
			TranslatedExpression inner = transform(((ParenthesizedExpression) e).getInner(), top, v);
			return inner == ((ParenthesizedExpression) e).getInner() ? e : new ParenthesizedExpression(inner);
		}
		if (e instanceof ExpressionEntry) {
			ExpressionEntry x = (ExpressionEntry) e;
			TranslatedExpression inner = transform(x.getExpression(), top, v);
			if (inner == x.getExpression()) {
				return e;
			}
			ExpressionEntry copy = new ExpressionEntry(inner, x.getAlias());
			// The copy keeps the alias and the source text.
			copy.setSourceText(x.getSourceText());
			return copy;
		}
		if (e instanceof FunctionExpression) {
			FunctionExpression f = (FunctionExpression) e;
			List<TranslatedExpression> args = new ArrayList<>();
			boolean changed = false;
			for (TranslatedExpression a : f.getArguments()) {
				TranslatedExpression r = transform(a, top, v);
				changed |= r != a;
				args.add(r);
			}
			if (!changed) {
				return e;
			}
			// The call is cloned and then given the new arguments by position.
			FunctionExpression copy = (FunctionExpression) f.clone();
			for (int i = 0; i < args.size(); i++) {
				copy.getArguments().set(i, args.get(i));
			}
			return copy;
		}
		for (TranslatedExpression child : ExprEvaluator.children(e)) {
			// The results are dropped: the visitor sees these children, but the node is returned
			// unchanged.
			transform(child, top, v);
		}
		return e;
	}

	public static TranslatedExpression transform(Condition e, TranslatedExpression root, ExpressionVisitor v) {
		return transform((TranslatedExpression) e, root, v);
	}

	public static TranslatedExpression transform(BooleanExpression e, TranslatedExpression root, ExpressionVisitor v) {
		return transform((TranslatedExpression) e, root, v);
	}

	/** transform under the name the name-rewriting passes use. */
	public static TranslatedExpression transformTree(TranslatedExpression e, TranslatedExpression root, ExpressionVisitor v) {
		return transform(e, root, v);
	}

	public static TranslatedExpression transformTree(Condition e, TranslatedExpression root, ExpressionVisitor v) {
		return transform(e, root, v);
	}

	public static TranslatedExpression transformTree(BooleanExpression e, TranslatedExpression root, ExpressionVisitor v) {
		return transform(e, root, v);
	}

	/**
	 * The chain of names from head with the join old replaced by replacement: the names before it
	 * are copied with their joins leading to the new one (the chain given is not changed).
	 */
	public static QualifiedName replaceJoin(QualifiedName head, NameJoin old, NameJoin replacement) {
		NameJoin j = head.getJoin();
		if (j == null) {
			return head;
		}
		// Joins are matched by identity.
		if (j == old) {
			return withJoin(head, replacement);
		}
		// A join without a target ends the chain.
		if (j.getTarget() == null) {
			return head;
		}
		QualifiedName rest = replaceJoin(j.getTarget(), old, replacement);
		// Joins rebuilt before the replaced one keep their type, condition, options and flags.
		return rest == j.getTarget() ? head
				: withJoin(head, new NameJoin(j.getType(), rest, j.getCondition(), j.getOptions(), j.getFlags()));
	}

	private static QualifiedName withJoin(QualifiedName name, NameJoin join) {
		QualifiedName copy = new QualifiedName(name.getCatalog(), name.getSchema(), name.getName(), name.getAlias(), join,
				name.getNested(), name.getFilter(), name.getGroup(), name.getStart(), name.getEnd());
		copy.copyItem(name);
		return copy;
	}

	/** The chain from head with the join old replaced by replacement (the chain given is not changed). */
	public static TableSource replaceJoin(TableSource head, JoinElement old, JoinElement replacement) {
		JoinElement j = head.getJoin();
		if (j == null) {
			return head;
		}
		if (j == old) {
			// The same walk as for names, but over table sources.
			return head.withJoin(replacement);
		}
		TableSource rest = replaceJoin(j.getSource(), old, replacement);
		return rest == j.getSource() ? head
				: head.withJoin(new JoinElement(j.getJoinType(), rest, j.getCondition(), j.getHints(), j.getOptions()));
	}
}
