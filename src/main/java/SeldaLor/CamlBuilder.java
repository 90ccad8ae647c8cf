package SeldaLor;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the WHERE, ORDER BY and select list of a query over a list into CAML: the Query element
 * (Where and OrderBy) and the ViewFields. Columns are matched by display name and sent under
 * their internal names, values typed after the field (Counter, Number, DateTime, Boolean,
 * Choice, Text; the _ID column of a lookup or user field as its lookup id).
 * Translated: comparisons of a column with a value (either side), IS [NOT] NULL, IN, BETWEEN,
 * LIKE 'x%' (BeginsWith), LIKE '%x%' (Contains) and LIKE without wildcards (Eq), joined by AND
 * and OR. Anything else can't be sent: in a query the site runs whole (strict) that fails the
 * translation; otherwise a top-level AND part that can't be sent is left to the engine, which
 * filters the rows again.
 */
public class CamlBuilder {
	/**
	 * The Z is literal text after a local wall-clock time; nothing is shifted to UTC.
	 */
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	private final ParsedQuery query;
	private final ListItems items;
	private final boolean includeLookup;

	public CamlBuilder(ParsedQuery query, ListItems items, boolean includeLookup) {
		this.query = query;
		this.items = items;
		this.includeLookup = includeLookup;
	}

	/**
	 * "CAMLQuery" gives the Query element ("" when it has neither Where nor OrderBy);
	 * "SPSelectColumns" the ViewFields ("" for a view other than the default one, whose own fields
	 * apply). A large list is read in the order of its ID index.
	 */
	public static String build(String part, ParsedQuery query, ListItems items, String edition, boolean isDefaultView,
			boolean isLargeList, boolean includeLookup) throws Exception {
		CamlBuilder b = new CamlBuilder(query, items, includeLookup);
		if ("SPSelectColumns".equalsIgnoreCase(part)) {
			// A view other than the default keeps its own fields, so no ViewFields are sent.
			return isDefaultView ? b.viewFields() : "";
		}
		StringBuilder sb = new StringBuilder();
		String where = b.where(query.getCriteria(), query.isComplete());
		// In a strict query a condition that can't be sent fails here, since the site's rows are
		// taken as the final answer.
		if (where == null && query.isComplete() && query.getCriteria() != null) {
			throw new InfoException("SharePoint Exception", "The site can't take the condition " + query.getCriteria() + ".");
		}
		if (where != null) {
			sb.append("<Where>").append(where).append("</Where>");
		}
		if (isLargeList) {
			// Override forces ID order in place of any view ordering, so the query's ORDER BY is
			// not sent.
			sb.append("<OrderBy Override=\"TRUE\"><FieldRef Name=\"ID\"/></OrderBy>");
		} else {
			sb.append(b.orderBy());
		}
		// With neither Where nor OrderBy this gives "" rather than an empty Query element.
		return sb.length() == 0 ? "" : "<Query>" + sb + "</Query>";
	}

	/** True when the site can take the whole condition. */
	public static boolean canTranslate(ParsedQuery query, ListItems items, TranslatedExpression condition) {
		try {
			// An exception while translating counts as "can't be sent" and is not passed on.
			return condition == null || new CamlBuilder(query, items, true).where(condition, true) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The condition as CAML; null when there is nothing to send. Strict: null when any part can't be sent. */
	public String where(TranslatedExpression e, boolean strict) throws Exception {
		if (e == null) {
			return null;
		}
		if (e instanceof Predicate) {
			return where(((Predicate) e).getCondition(), strict);
		}
		if (e instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) e;
			boolean and = l.getOperator() == LogicalOperator.And;
			// Below an OR every part must be sent, or rows would be lost.
			String left = where(l.getLeft(), strict || !and);
			String right = where(l.getRight(), strict || !and);
			if (left == null || right == null) {
				// A non-strict AND keeps whichever side could be sent, and the engine filters by
				// the rest. Under OR, or when strict, one missing side drops the whole.
				return and && !strict ? (left != null ? left : right) : null;
			}
			String op = and ? "And" : "Or";
			return "<" + op + ">" + left + right + "</" + op + ">";
		}
		// Any other kind of expression can't be sent.
		return e instanceof ComparisonExpression ? comparison((ComparisonExpression) e) : null;
	}

	private String comparison(ComparisonExpression c) throws Exception {
		// After this the left side is taken to be the column. Null means the comparison can't be
		// put in that form.
		c = c.columnFirst();
		if (c == null) {
			return null;
		}
		TranslatedExpression right = c.getRight();
		Operator op = c.getOperator();
		Column col = items.findColumn(((ColumnAssignment) c.getLeft()).getColumnName());
		// A column the list doesn't have can't be sent.
		if (col == null) {
			return null;
		}
		String field = fieldRef(col);
		switch (op) {
		case IS:
		case IS_NOT:
			// Only a NULL on the right maps to IsNull or IsNotNull; IS with any other value can't
			// be sent.
			if (!SqlQuery.isValue(right) || query.evaluate(right) != null) {
				return null;
			}
			return op == Operator.IS ? "<IsNull>" + field + "</IsNull>" : "<IsNotNull>" + field + "</IsNotNull>";
		case IN: {
			if (!(right instanceof ListExpression)) {
				return null;
			}
			StringBuilder values = new StringBuilder();
			for (TranslatedExpression x : ((ListExpression) right).getItems()) {
				String v = value(col, x);
				// One item that can't be sent, such as NULL or an expression, drops the whole IN.
				if (v == null) {
					return null;
				}
				values.append(v);
			}
			return "<In>" + field + "<Values>" + values + "</Values></In>";
		}
		case BETWEEN: {
			if (!(right instanceof PairExpression)) {
				return null;
			}
			String lo = value(col, ((PairExpression) right).getLeft());
			String hi = value(col, ((PairExpression) right).getRight());
			// BETWEEN becomes Geq plus Leq on the same field, so both ends are inclusive.
			return lo == null || hi == null ? null : "<And><Geq>" + field + lo + "</Geq><Leq>" + field + hi + "</Leq></And>";
		}
		case LIKE: {
			Object p = SqlQuery.isValue(right) ? query.evaluate(right) : null;
			if (!(p instanceof String)) {
				return null;
			}
			String s = (String) p;
			// Strips at most one % from each end: '%ab%' gives the core 'ab'.
			String core = s.replaceAll("^%|%$", "");
			// A wildcard left inside, a _, or an empty core ('%' or '%%') can't be expressed in
			// CAML.
			if (core.isEmpty() || core.indexOf('%') >= 0 || core.indexOf('_') >= 0) {
				return null;
			}
			// The pattern is always sent as Text, whatever the column's type.
			String text = "<Value Type=\"Text\">" + PlatformUtil.escapeXml(core) + "</Value>";
			boolean start = s.startsWith("%");
			boolean end = s.endsWith("%") && s.length() > 1;
			// 'ab%' gives BeginsWith, '%ab%' gives Contains and 'ab' gives Eq. '%ab' has no
			// element, so it isn't sent.
			String element = start && end ? "Contains" : end ? "BeginsWith" : start ? null : "Eq";
			return element == null ? null : "<" + element + ">" + field + text + "</" + element + ">";
		}
		default:
			// Any other operator has no element and isn't sent.
			String element = op == Operator.EQUAL ? "Eq" : op == Operator.NOT_EQUAL ? "Neq" : op == Operator.LESS ? "Lt"
					: op == Operator.LESS_EQUAL ? "Leq" : op == Operator.GREATER ? "Gt" : op == Operator.GREATER_EQUAL ? "Geq" : null;
			String v = element == null ? null : value(col, right);
			return v == null ? null : "<" + element + ">" + field + v + "</" + element + ">";
		}
	}


	private static String kind(Column col) {
		// The column's source type in lower case, or "text" when none is recorded.
		return PlatformUtil.orDefault(col.getAttribute("other:datasourcedatatype"), "Text").toLowerCase();
	}

	private static boolean isLookupId(Column col) {
		// Types ending in _id are the id columns of lookup and user fields.
		return kind(col).endsWith("_id");
	}

	private static String internalName(Column col) {
		// Falls back to the display name when no internal name is recorded.
		return PlatformUtil.orDefault(col.getAttribute("internalcolumnname"), col.getName());
	}

	private static String fieldRef(Column col) {
		// LookupId makes the site compare the lookup's id rather than its shown value.
		return "<FieldRef Name=\"" + PlatformUtil.escapeXml(internalName(col)) + "\"" + (isLookupId(col) ? " LookupId=\"TRUE\"" : "") + "/>";
	}

	/** The Value element of a literal or parameter compared with the column; null for NULL or an expression. */
	private String value(Column col, TranslatedExpression e) throws Exception {
		if (!SqlQuery.isValue(e)) {
			return null;
		}
		Object v = query.evaluate(e);
		// NULL can't be written as a Value, so a comparison with NULL isn't sent.
		if (v == null) {
			return null;
		}
		String kind = kind(col);
		String type;
		String text;
		if (isLookupId(col)) {
			type = "Integer";
			text = ValueConverter.toText(v, "");
		} else if (kind.equals("counter") || kind.equals("integer")) {
			type = kind.equals("counter") ? "Counter" : "Integer";
			text = ValueConverter.toText(v, "");
		} else if (kind.equals("number") || kind.equals("currency") || kind.equals("calculated(number)")) {
			type = "Number";
			text = ValueConverter.toText(v, "");
		} else if (kind.equals("datetime") || kind.equals("calculated(datetime)")) {
			type = "DateTime";
			text = isoDate(v);
		} else if (kind.equals("boolean")) {
			type = "Boolean";
			text = ValueConverter.toBoolean(v) ? "1" : "0";
		} else if (kind.equals("choice") || kind.equals("multichoice")) {
			type = "Choice";
			text = ValueConverter.toText(v, "");
		} else {
			type = "Text";
			text = ValueConverter.toText(v, "");
		}
		// IncludeTimeValue keeps the time part in DateTime comparisons; without it only the date
		// is compared.
		return "<Value Type=\"" + type + "\"" + (type.equals("DateTime") ? " IncludeTimeValue=\"TRUE\"" : "") + ">"
				+ PlatformUtil.escapeXml(text) + "</Value>";
	}

	/** A date as the site writes it: the wall-clock time with a Z. */
	static String isoDate(Object v) throws Exception {
		if (v instanceof Timestamp) {
			// The Timestamp's local fields are written as they are, with no shift to UTC.
			return ((Timestamp) v).toLocalDateTime().format(ISO);
		}
		String s = ValueConverter.toText(v, "").trim();
		// A trailing Z is dropped so the text parses. The time is kept as written and not shifted.
		if (s.endsWith("Z")) {
			s = s.substring(0, s.length() - 1);
		}
		Timestamp t = ValueConverter.toTimestamp(s);
		LocalDateTime d = t.toLocalDateTime();
		return d.format(ISO);
	}

	/** The OrderBy element of the query's ORDER BY (plain columns only), or "". */
	String orderBy() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (SortItem s : query.getOrderBy()) {
			Column col = s.getExpression() instanceof ColumnAssignment
					? items.findColumn(((ColumnAssignment) s.getExpression()).getColumnName()) : null;
			// An ORDER BY item that isn't a list column fails the whole build.
			if (col == null) {
				throw new InfoException("SharePoint Exception", "The site can't sort by " + s.getExpression() + ".");
			}
			sb.append("<FieldRef Name=\"").append(PlatformUtil.escapeXml(internalName(col))).append("\"")
					.append(s.isDescending() ? " Ascending=\"FALSE\"" : "").append("/>");
		}
		return sb.length() == 0 ? "" : "<OrderBy>" + sb + "</OrderBy>";
	}

	/** True when the site can sort by every ORDER BY item: plain columns of the list. */
	public static boolean canSort(ParsedQuery query, ListItems items, CacheMap<SortItem> order) {
		// An empty ORDER BY counts as sortable.
		for (SortItem s : order) {
			if (!(s.getExpression() instanceof ColumnAssignment)
					|| items.findColumn(((ColumnAssignment) s.getExpression()).getColumnName()) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The ViewFields of the select list: ID and each column named, or every column of the list for
	 * * (without them the site gives its default view's fields); lookups only when included.
	 */
	String viewFields() {
		List<Column> wanted = new ArrayList<>();
		for (CacheEntry c : query.getColumns()) {
			if (c instanceof WildcardColumn) {
				// * adds every column of the list. Duplicates are removed below by internal name.
				wanted.addAll(java.util.Arrays.asList(items.getColumns()));
			} else if (items.findColumn(c.getName()) != null) {
				wanted.add(items.findColumn(c.getName()));
			}
		}
		List<String> names = new ArrayList<>();
		// ID is always requested, and always first.
		names.add("ID");
		for (Column col : wanted) {
			String kind = kind(col);
			// User and lookup fields are skipped unless lookups are included. Their _id columns
			// are still kept, since those kinds don't match.
			if (!includeLookup && (kind.equals("user") || kind.equals("lookup"))) {
				continue;
			}
			String n = internalName(col);
			// The first occurrence wins, so a column named twice, or also covered by *, is
			// requested once.
			if (!names.contains(n)) {
				names.add(n);
			}
		}
		StringBuilder sb = new StringBuilder("<ViewFields>");
		for (String n : names) {
			sb.append("<FieldRef Name=\"").append(PlatformUtil.escapeXml(n)).append("\"/>");
		}
		return sb.append("</ViewFields>").toString();
	}
}
