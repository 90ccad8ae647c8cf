package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the join chain of a select's FROM clause.
 *
 * <p>Walking the chain to the left, inner joins whose ON conditions can be
 * separated from the query block's join clauses are rebuilt as a nested
 * inner join on the first table. Conjuncts of an ON condition that refer
 * to such a clause in nested form move to the WHERE clause.</p>
 *
 * <p>The walk stops at a join that is one of the clauses, whose condition
 * is one of them, that is a non-inner join referring to one of them, or
 * whose condition cannot be split. That join is kept as a direct inner join
 * of a new FROM element carrying a generated alias.</p>
 */
class JoinRewriter extends RewriteRule
{
	/**
	 * Base of the generated subjoin alias.
	 */
	public static final String MARKER = "mj1234567890";

	public JoinRewriter(QueryBlock cache)
	{
		super(cache);
	}

	@Override
	protected SelectStatement rewriteSelect(QueryBlock cache) throws Exception {
		BaseElement stat = cache.getRoot();
		if (!(stat instanceof BaseReference))
			return null;

		List others = cache.getClauses(ClauseType.Join);
		QualifiedName qname = ((BaseReference)stat).getFromItem();
		if (qname == null)
			return null;
		
		BaseReference result = (BaseReference)stat.clone();
		CacheMap mover = null;
		List onConds = null;
		Condition subpart = null;
		QualifiedName newleft = null;
		Condition lcond = null;
		
		// Each pass takes the join off the current element and steps to its left side, so the
		// chain is read right to left until an element has no join.
		while (qname != null && qname.getJoin() != null)
		{
			JoinClause jc = qname.getJoin();
			QualifiedName next = qname.getNext();
			qname = jc.getLeft();
			boolean accept = true;
			Condition cond = jc.getCondition();
			if (others != null) {
				for (Object second : others)
				{
					if (second == null)
						continue;
					// A join or condition that is itself one of the query block's join clauses
					// cannot be moved, nor can the element to its right or that element's join.
					if (second == jc || second == cond) {
						accept = false;
						break;
					}
					if (next != null && (second == next || second == next.getJoin())) {
						accept = false;
						break;
					}
					
					QueryBlock.RefKind rfc = QueryBlock.classify(cond, second);
					if (rfc != QueryBlock.RefKind.Nested)
						continue;
					// Only inner joins may give up ON conjuncts to the WHERE clause; moving them
					// out of an outer join would change which rows are null-extended.
					if (jc.getType() != JoinType.INNER) {
						accept = false;
						break;
					}
					Condition[] a = splitAndConditions(cond, second);
					if (a == null) {
						accept = false;
						break;
					}
					// Split-off conjuncts from every join are AND-ed together in the order found
					// and added to WHERE at the end.
					if (subpart == null)
						subpart = a[0];
					else
						subpart = new BinaryCondition(subpart, LogicalOperator.And, a[0]);
					// The rest of the condition stays on the ON clause and is checked against the
					// next clause in the list.
					cond = a[1];
				}
			}
			if (!accept) {
				// The join that stopped the walk keeps its left side and the part of its condition
				// not yet split off.
				newleft = qname;
				lcond = cond;
				break; // stop at the first join that cannot be moved
			}
			if (mover == null)
				mover = new CacheMap();
			if (onConds == null)
				onConds = new ArrayList();
			mover.add(jc);
			onConds.add(cond);
		}
		
		if (mover == null)
			return null; // no join could be moved
		
		// found join chain
		// create nested join
		JoinClause rightJoin = null;
		// Joins were gathered right to left, so walking back from the end nests each earlier join
		// inside the left side of the next one.
		for (int i = mover.size() - 1; i >= 0; i--) {
			JoinClause jc = ((JoinClause)mover.get(i));
			QualifiedName left = jc.getLeft();
			left = withJoinTree(left, rightJoin);
			Condition cond = (Condition)onConds.get(i);
			rightJoin = new JoinClause(JoinType.INNER, left, cond);
		}
		
		QualifiedName rightSide = result.getFromItem();
		rightSide = withJoinTree(rightSide, rightJoin);
		
		// Without a blocking join the new FROM element carries no direct join.
		JoinClause rightDirect = (newleft == null)
				? null : new JoinClause(JoinType.INNER, newleft, lcond);
		// generate subjoin alias
		String nnn = newAlias(MARKER);
		// The new FROM element takes a fresh alias built from MARKER, the direct join, and the
		// rebuilt original FROM as its next element.
		qname = new QualifiedName(null, null, nnn, nnn, rightDirect, rightSide, null, null);
		result.setFrom(qname);
		
		Condition top = result.getWhere();
		if (subpart != null) {
			if (top != null)
				result.setWhere(new BinaryCondition(top, LogicalOperator.And, subpart));
			else
				result.setWhere(subpart);
		}
		return (SelectStatement)result;
	}

	/**
	 * Returns a copy of {@code qname} whose {@link QualifiedName#getJoin()} is
	 * replaced with {@code newJoin}. All other fields are preserved.
	 */
	public static QualifiedName withJoinTree(QualifiedName qname, JoinClause newJoin) {
		// The order of the arguments must match the QualifiedName constructor.
		return new QualifiedName(qname.getDatabase(), qname.getSchema(),
				qname.getName(), qname.getAlias(),
				newJoin, // new join tree
				qname.getNext(), qname.getFilter(), qname.getGroup(), qname.getOrder(),
				qname.getLimit());
	}

	/**
	 * Splits a binary AND condition into {@code [matchingPart, remainingPart]},
	 * where {@code matchingPart} is the conjunct identical to {@code ref}
	 * (searched recursively in conjuncts classified as nested references to
	 * it), and {@code remainingPart} is what is left, AND-ed back together.
	 *
	 * <p>Returns {@code null} if the condition is not an AND of two
	 * conditions or no conjunct matches.</p>
	 */
	private Condition[] splitAndConditions(Condition cond, Object ref)
	{
		if (cond instanceof BinaryCondition) {
			BinaryCondition b = (BinaryCondition)cond;
			if (b.getOperator() != LogicalOperator.And)
				return null;
			
			TranslatedExpression te = b.getLeft();
			if (!(te instanceof Condition))
				return null;
			
			Condition left = (Condition)te;
			te = b.getRight();
			if (!(te instanceof Condition))
				return null;
			
			Condition right = (Condition)te;
			// Matching is by identity, not equality, because the reference is a node of the same
			// tree.
			if (left == ref) {
				return new Condition[] {left, right};
			}
			else if (right == ref) {
				return new Condition[] {right, left};
			}
			else if (QueryBlock.classify(left, ref) == QueryBlock.RefKind.Nested) {
				Condition[] a = splitAndConditions(left, ref);
				if (a == null)
					return null;
				// The matching conjunct is taken from inside the left branch, and what remains of
				// that branch is AND-ed again with the right side.
				return new Condition[] {a[0], new BinaryCondition(a[1], LogicalOperator.And, right)};
			}
			else if (QueryBlock.classify(right, ref) == QueryBlock.RefKind.Nested) {
				Condition[] a = splitAndConditions(right, ref);
				if (a == null)
					return null;
				return new Condition[] {a[0], new BinaryCondition(a[1], LogicalOperator.And, left)};
			}
		}
		return null;
	}
}
