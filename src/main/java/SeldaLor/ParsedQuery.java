package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A query handed to the rewriters: its root statement and, per clause, the parts the rewriters ask
 * about.
 */
public class ParsedQuery {
	private final BaseElement root;

	public ParsedQuery(BaseElement root) {
		this.root = root;
	}

	public BaseElement getRoot() {
		return root;
	}

	/**
	 * The parts of a clause of the root query: for Grouping one GroupingState per GROUP BY item
	 * (PROJECTED when the select list holds it); for Join the join conditions of the FROM items;
	 * for CRITERIA the AND-ed conditions of WHERE; for HAVING its condition. Empty otherwise.
	 */
	public List<Object> getClauses(ClauseType type) {
		List<Object> out = new ArrayList<>();
		if (!(root instanceof QueryStatement)) {
			return out;
		}
		QueryStatement q = (QueryStatement) root;
		switch (type) {
		case Grouping:
			for (TranslatedExpression g : q.getGroupBy()) {
				out.add(isProjected(q, g) ? GroupingState.PROJECTED : GroupingState.HIDDEN);
			}
			break;
		case Join:
			for (QualifiedName t : q.getTables()) {
				if (t.getJoinCondition() != null) {
					out.add(t.getJoinCondition());
				}
			}
			break;
		case CRITERIA:
			List<TranslatedExpression> parts = new ArrayList<>();
			Decomposer.splitAnd(q.getCriteria(), parts);
			out.addAll(parts);
			break;
		case HAVING:
			if (q.getHaving() != null) {
				out.add(q.getHaving());
			}
			break;
		default:
			break;
		}
		return out;
	}

	private static boolean isProjected(QueryStatement q, TranslatedExpression g) {
		String text = String.valueOf(g);
		for (Expression e : q.getSelectList()) {
			if (e instanceof AllColumns || String.valueOf(e).equalsIgnoreCase(text)
					|| g instanceof ColumnAssignment && e.hasAlias() && e.getAlias().equalsIgnoreCase(((ColumnAssignment) g).getColumnName())) {
				return true;
			}
			if (e instanceof ColumnAssignment && g instanceof ColumnAssignment
					&& ((ColumnAssignment) e).getColumnName().equalsIgnoreCase(((ColumnAssignment) g).getColumnName())) {
				return true;
			}
		}
		return false;
	}
}
