package SeldaLor;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Translates a SQL query over one OData entity set into the OData query options: $filter from the
 * WHERE, $select from the select list, $orderby from the ORDER BY, the count mode of a lone
 * COUNT(*), and the key URL of a WHERE that names the whole key with "=".
 * Columns are sent under their internal names and values are written as literals of the
 * column's EDM type (other:internaldatatype). Translated: comparisons of a column with a value
 * (either side), IS [NOT] NULL, IN, BETWEEN, NOT, LIKE 'x%' / '%x' / '%x%' / 'x' (startswith,
 * endswith, substringof or contains, eq), joined by AND and OR. A top-level AND part that can't be
 * sent is left out of $filter (the engine filters the rows again); an OR is sent whole or not at
 * all. When the filter or the order is not sent whole, $top is not sent either.
 */
public class QueryOptions {
	/**
	 * No fraction in the pattern: a Timestamp of 10:15:30.5 is sent as 10:15:30.
	 */
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/** The columns of the table. */
	public ColumnCollection columns = new ColumnCollection();
	protected SqlQuery request;
	protected boolean useGmt;
	protected boolean convertToGmt;
	protected String dateFormat = "yyyy-MM-dd";
	protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	protected String timeFormat = "HH:mm:ss";
	protected String entityName = "";
	protected boolean supportsFormulas;
	protected boolean supportsLike = true;
	protected String orderByClause = "";
	protected boolean supportsGetOnPkFilter = true;
	protected String tableKind = "";
	protected String collectionFilterMode = "";
	protected double serviceVersion = 3.0;
	protected String serviceUri = "";
	protected String serviceRoot = "";
	protected boolean navigation;
	protected String navigationKind = "";
	protected String navigationProperty = "";
	protected int maxSelectLength;
	/**
	 * These flags are set by getFilter, getOrderBy and canTranslate as they run. supportsTop,
	 * getSelect and getCountMode call those methods first, so they read flags for the current
	 * request.
	 */
	private boolean filterComplete = true;
	private boolean orderComplete = true;

	public void setUseGmt(boolean useGmt) { this.useGmt = useGmt; }
	public void setConvertToGmt(boolean convertToGmt) { this.convertToGmt = convertToGmt; }
	/**
	 * An empty format keeps the format already set.
	 */
	public void setDateFormat(String f) { if (!PlatformUtil.isEmpty(f)) dateFormat = f; }
	public void setDateTimeFormat(String f) { if (!PlatformUtil.isEmpty(f)) dateTimeFormat = f; }
	public void setTimeFormat(String f) { if (!PlatformUtil.isEmpty(f)) timeFormat = f; }
	public void setEntityName(String entityName) { this.entityName = entityName; }
	public void setSupportsFormulas(boolean b) { supportsFormulas = b; }
	public void setSupportsLike(boolean b) { supportsLike = b; }
	public void setOrderBy(String orderBy) { orderByClause = PlatformUtil.orDefault(orderBy, ""); }
	public void setSupportsGetOnPkFilter(boolean b) { supportsGetOnPkFilter = b; }
	public void setTableKind(String kind) { tableKind = PlatformUtil.orDefault(kind, ""); }
	public void setCollectionFilterMode(String mode) { collectionFilterMode = PlatformUtil.orDefault(mode, ""); }
	public void setColumns(ColumnCollection columns) { this.columns = columns == null ? new ColumnCollection() : columns; }
	public void setServiceVersion(String v) { serviceVersion = PlatformUtil.toDouble(v, 3.0, java.util.Locale.ROOT); }
	public void setServiceUri(String uri) { serviceUri = uri; }
	public void setServiceRoot(String root) { serviceRoot = root; }
	public void setNavigation(boolean b) { navigation = b; }
	public void setNavigationKind(String kind) { navigationKind = kind; }
	public void setNavigationProperty(String property) { navigationProperty = property; }
	/**
	 * 0 means no limit on the $select length (see getSelect).
	 */
	public void setMaxSelectLength(String length) { maxSelectLength = PlatformUtil.parseInt(length, 0); }

	/** The query to translate. */
	public void setRequest(SqlQuery request) {
		this.request = request;
	}

	// ---- count, top, select, order

	/** "CountOnly" for a query whose select list is COUNT(*) alone (and has no ORDER BY or GROUP BY), else "". */
	public String getCountMode() {
		// Only a whole QueryStatement request can be answered by a count alone.
		if (request == null || !request.whole() || !(request.getElement() instanceof QueryStatement)) {
			return "";
		}
		QueryStatement q = (QueryStatement) request.getElement();
		if (q.getSelectList().size() != 1 || !q.getGroupBy().isEmpty() || q.getHaving() != null) {
			return "";
		}
		Expression e = q.getSelectList().get(0);
		// COUNT(DISTINCT ...) is not sent as a count.
		if (e instanceof FunctionExpression && "COUNT".equalsIgnoreCase(((FunctionExpression) e).getName()) && !((FunctionExpression) e).isDistinct()) {
			List<TranslatedExpression> args = ExprEvaluator.children(e);
			// Both COUNT() and COUNT(*) qualify.
			boolean star = args.isEmpty() || args.size() == 1 && args.get(0) instanceof AllColumns;
			// A WHERE must go whole into $filter. Otherwise the service would count rows the
			// engine would have dropped.
			if (star && (request.getWhere() == null || getFilter() != null && filterComplete)) {
				return "CountOnly";
			}
		}
		return "";
	}

	/** True when $top may be sent: the service filters and sorts as the query asks. */
	public boolean supportsTop() {
		// Called for their side effect of setting filterComplete and orderComplete.
		getFilter();
		getOrderBy();
		// With GROUP BY, DISTINCT or an aggregate, $top would cut rows before the engine groups
		// them.
		return filterComplete && orderComplete && !hasAggregates();
	}

	private boolean hasAggregates() {
		if (request == null || !(request.getElement() instanceof QueryStatement)) {
			return false;
		}
		QueryStatement q = (QueryStatement) request.getElement();
		if (!q.getGroupBy().isEmpty() || q.isDistinct()) {
			return true;
		}
		for (Expression e : q.getSelectList()) {
			if (ExprEvaluator.hasAggregate(e)) {
				return true;
			}
		}
		return false;
	}

	/** $select: the internal names of the columns named (empty for *, an expression or a lone COUNT). */
	public String getSelect() {
		if (request == null) {
			return "";
		}
		List<String> names = new ArrayList<>();
		for (CacheEntry c : request.getColumns()) {
			// Any entry that is not a plain known column sends no $select, so every column comes
			// back.
			if (!(c instanceof ColumnAssignment)) {
				return "";
			}
			Column col = columns.find(((ColumnAssignment) c).getColumnName());
			if (col == null) {
				return "";
			}
			String n = internalName(col);
			// A column named twice is sent once.
			if (!names.contains(n)) {
				names.add(n);
			}
		}
		// The engine needs every column for the WHERE parts or the ORDER BY it does itself.
		getFilter();
		getOrderBy();
		if (!filterComplete || !orderComplete) {
			return "";
		}
		String select = String.join(",", names);
		// The limit is inclusive: with a limit of 10, "Title,Name" (10 characters) sends no
		// $select.
		return maxSelectLength > 0 && select.length() >= maxSelectLength ? "" : select;
	}

	/** $orderby of the ORDER BY (plain columns only; otherwise none and the engine sorts), else the preset order. */
	public String getOrderBy() {
		// Reset on every call, so the flag always describes the current request.
		orderComplete = true;
		if (request == null || request.getOrderBy().isEmpty()) {
			// The preset order counts as complete.
			return orderByClause;
		}
		StringBuilder sb = new StringBuilder();
		for (SortItem s : request.getOrderBy()) {
			Column col = s.getExpression() instanceof ColumnAssignment ? columns.find(((ColumnAssignment) s.getExpression()).getColumnName()) : null;
			// One item that is not a known column drops the whole $orderby, not just that item.
			if (col == null) {
				orderComplete = false;
				return "";
			}
			// For example, ORDER BY a, b DESC becomes "a,b desc" under the internal names.
			sb.append(sb.length() > 0 ? "," : "").append(internalName(col)).append(s.isDescending() ? " desc" : "");
		}
		return sb.toString();
	}

	/** $expand: a navigation view read over its parent set expands its navigation property; a SQL query asks for no other. */
	public String getExpand() {
		return navigation ? navigationProperty : "";
	}

	/** $apply: grouping is left to the engine. */
	public String getApply() {
		return "";
	}

	// ---- the key URL

	/**
	 * The URL of the entity the WHERE names when it is exactly "key = value" for every key column
	 * (ANDed), such as {href}(5) or {href}(A='x',B=2); "" otherwise.
	 */
	public String getKeyUrl(String feedUrl, String entitySet, String tableHref) {
		if (!supportsGetOnPkFilter || navigation || request == null || request.getWhere() == null) {
			return "";
		}
		List<Column> keys = new ArrayList<>();
		for (int i = 0; i < columns.getCount(); i++) {
			if (columns.getColumn(i).isKey()) {
				keys.add(columns.getColumn(i));
			}
		}
		List<TranslatedExpression> parts = new ArrayList<>();
		splitAnd(request.getWhere(), parts);
		// Any extra condition in the WHERE makes the part count differ from the key count, so no
		// key URL is built.
		if (keys.isEmpty() || parts.size() != keys.size()) {
			return "";
		}
		StringBuilder key = new StringBuilder();
		for (Column k : keys) {
			String literal = null;
			// When several parts name the same key, the last one wins.
			for (TranslatedExpression p : parts) {
				if (p instanceof ComparisonExpression && ((ComparisonExpression) p).getOperator() == Operator.EQUAL) {
					ComparisonExpression c = (ComparisonExpression) p;
					// The key may stand on either side of the "=".
					TranslatedExpression value = isColumn(c.getLeft(), k) ? c.getRight() : isColumn(c.getRight(), k) ? c.getLeft() : null;
					if (value != null && SqlQuery.isValue(value)) {
						literal = literal(k, value);
					}
				}
			}
			// A NULL or non-literal value also gives no key URL.
			if (literal == null) {
				return "";
			}
			// A single key is written bare, as (5). Several keys are written as Name=literal
			// pairs.
			key.append(key.length() > 0 ? "," : "").append(keys.size() > 1 ? internalName(k) + "=" : "").append(literal);
		}
		// tableHref wins. Otherwise the set name, URL-encoded, is joined to feedUrl with exactly
		// one "/".
		String href = !PlatformUtil.isEmpty(tableHref) ? tableHref
				: PlatformUtil.orDefault(feedUrl, "") + (PlatformUtil.orDefault(feedUrl, "").endsWith("/") ? "" : "/") + PlatformUtil.urlEncode(entitySet);
		if (href.endsWith("/")) {
			href = href.substring(0, href.length() - 1);
		}
		return href + "(" + key + ")";
	}

	private boolean isColumn(TranslatedExpression e, Column col) {
		return e instanceof ColumnAssignment && columns.find(((ColumnAssignment) e).getColumnName()) == col;
	}

	private static void splitAnd(TranslatedExpression e, List<TranslatedExpression> out) {
		// A Predicate is unwrapped to its condition.
		if (e instanceof Predicate) {
			splitAnd(((Predicate) e).getCondition(), out);
		} else if (e instanceof LogicalExpression && ((LogicalExpression) e).getOperator() == LogicalOperator.And) {
			splitAnd(((LogicalExpression) e).getLeft(), out);
			splitAnd(((LogicalExpression) e).getRight(), out);
		} else if (e != null) {
			out.add(e);
		}
	}

	// ---- $filter

	/** $filter of the WHERE (see the class comment); null when nothing can be sent. */
	public String getFilter() {
		filterComplete = true;
		if (request == null || request.getWhere() == null) {
			// With no WHERE, filterComplete stays true.
			return null;
		}
		String f = filter(request.getWhere(), false);
		if (f == null) {
			filterComplete = false;
		}
		return f;
	}

	/** True when the whole WHERE can be sent as $filter. */
	public boolean canTranslate(TranslatedExpression where) {
		filterComplete = true;
		// Any NOT clears filterComplete, so a WHERE containing NOT is never reported as
		// translatable.
		return where == null || filter(where, true) != null && filterComplete;
	}

	/** The condition as a $filter expression; null when it can't be sent. Strict: null when any part can't be sent. */
	protected String filter(TranslatedExpression e, boolean strict) {
		if (e == null) {
			return null;
		}
		if (e instanceof Predicate) {
			return filter(((Predicate) e).getCondition(), strict);
		}
		if (e instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) e;
			boolean and = l.getOperator() == LogicalOperator.And;
			// An OR makes its operands strict. A part may be dropped only along a chain of ANDs
			// from the top. For example, in "a AND (b OR c)" with c unsendable, only "a" is sent.
			String left = filter(l.getLeft(), strict || !and);
			String right = filter(l.getRight(), strict || !and);
			if (left == null || right == null) {
				// The sendable side of a non-strict AND is sent alone, and the engine checks the
				// rest.
				if (and && !strict && (left != null || right != null)) {
					filterComplete = false;
					return left != null ? left : right;
				}
				if (and && !strict) {
					filterComplete = false;
				}
				return null;
			}
			return "(" + left + (and ? " and " : " or ") + right + ")";
		}
		if (e instanceof NotExpression) {
			// The operand is strict: a NOT of a partial condition would keep rows the full NOT
			// excludes.
			String inner = filter(((NotExpression) e).getOperand(), true);
			// not() also holds where a field is null, SQL's NOT does not: the engine filters the rows again
			filterComplete = false;
			return inner == null ? null : "not (" + inner + ")";
		}
		return e instanceof ComparisonExpression ? comparison((ComparisonExpression) e) : null;
	}

	private String comparison(ComparisonExpression c) {
		// Puts the column on the left. Null when neither side is a column, which also guards the
		// cast below.
		c = c.columnFirst();
		if (c == null) {
			return null;
		}
		TranslatedExpression right = c.getRight();
		Operator op = c.getOperator();
		Column col = columns.find(((ColumnAssignment) c.getLeft()).getColumnName());
		if (col == null) {
			return null;
		}
		String field = internalName(col);
		switch (op) {
		case IS:
		case IS_NOT:
			// Only IS [NOT] NULL is sent. IS with any other value is left to the engine.
			if (!SqlQuery.isValue(right) || value(right) != null) {
				return null;
			}
			return field + (op == Operator.IS ? " eq null" : " ne null");
		case IN: {
			if (!(right instanceof ListExpression)) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (TranslatedExpression x : ((ListExpression) right).getItems()) {
				String v = literal(col, x);
				if (v == null) {
					return null;
				}
				sb.append(sb.length() > 0 ? " or " : "").append(field).append(" eq ").append(v);
			}
			// For example, x IN (1,2) becomes "(x eq 1 or x eq 2)". An empty list is not sent.
			return sb.length() == 0 ? null : "(" + sb + ")";
		}
		case BETWEEN: {
			if (!(right instanceof PairExpression)) {
				return null;
			}
			String lo = literal(col, ((PairExpression) right).getLeft());
			String hi = literal(col, ((PairExpression) right).getRight());
			// Inclusive at both ends, as in SQL.
			return lo == null || hi == null ? null : "(" + field + " ge " + lo + " and " + field + " le " + hi + ")";
		}
		case LIKE:
			return like(col, field, right);
		default:
			String o = op == Operator.EQUAL ? "eq" : op == Operator.NOT_EQUAL ? "ne" : op == Operator.LESS ? "lt"
					: op == Operator.LESS_EQUAL ? "le" : op == Operator.GREATER ? "gt" : op == Operator.GREATER_EQUAL ? "ge" : null;
			if (o == null) {
				return null;
			}
			if (SqlQuery.isValue(right) && value(right) == null) {
				// "= NULL" never holds in SQL, so it is not sent as "eq null"
				return null;
			}
			// For example, a <> 5 becomes "(a ne 5 and a ne null)".
			String v = literal(col, right);
			// "ne" also holds for a null field, SQL's "<>" does not
			return v == null ? null : o.equals("ne") ? "(" + field + " ne " + v + " and " + field + " ne null)" : field + " " + o + " " + v;
		}
	}

	/** LIKE 'x%' → startswith, '%x' → endswith, '%x%' → substringof (v4: contains), no wildcard → eq. */
	private String like(Column col, String field, TranslatedExpression right) {
		Object p = SqlQuery.isValue(right) ? value(right) : null;
		if (!supportsLike || !(p instanceof String)) {
			return null;
		}
		String s = (String) p;
		boolean start = s.startsWith("%");
		// A lone "%" counts only as a leading wildcard, leaving an empty core that is not sent.
		boolean end = s.endsWith("%") && s.length() > 1;
		String core = s.substring(start ? 1 : 0, s.length() - (end ? 1 : 0));
		// Inner wildcards and "_" have no OData form, so such patterns are not sent.
		if (core.isEmpty() || core.indexOf('%') >= 0 || core.indexOf('_') >= 0) {
			return null;
		}
		// Quotes are doubled, so it's becomes 'it''s'.
		String text = "'" + core.replace("'", "''") + "'";
		if (start && end) {
			return serviceVersion >= 4.0 ? "contains(" + field + "," + text + ")" : "substringof(" + text + "," + field + ")";
		}
		if (end) {
			return "startswith(" + field + "," + text + ")";
		}
		if (start) {
			// A service without endswith leaves '%x' to the engine.
			return supportsEndsWith() ? "endswith(" + field + "," + text + ")" : null;
		}
		return field + " eq " + text;
	}

	/** True when the service has the endswith function. */
	protected boolean supportsEndsWith() {
		return true;
	}

	private Object value(TranslatedExpression e) {
		try {
			// Evaluation failures are rethrown unchecked, because the filter methods declare no
			// exceptions.
			return request.evaluate(e);
		} catch (Exception ex) {
			throw new WrappedException(ex);
		}
	}

	/** The EDM type of a column: other:internaldatatype, else one of its SQL type. */
	protected static String edmType(Column col) {
		String t = col.getProperty("other:internaldatatype");
		// Falls back to the type name of the column's SQL type when no internal type is set.
		return PlatformUtil.isEmpty(t) ? FeedReaderBase.getTypeName(col.getDataType()) : t;
	}

	protected static String internalName(Column col) {
		return FeedReaderBase.getColumnName(col);
	}

	/** A literal or parameter as an OData literal of the column's type; null for NULL or an expression. */
	protected String literal(Column col, TranslatedExpression e) {
		if (!SqlQuery.isValue(e)) {
			return null;
		}
		Object v = value(e);
		if (v == null) {
			return null;
		}
		// Sent as "?" so the shape of the filter can be checked before the value is known.
		if (e instanceof ParameterExpression && "?".equals(v)) {
			// a parameter while its value is not known yet (checking what the service can take)
			return "?";
		}
		String type = edmType(col);
		// A Timestamp is written in ISO form. Any other value is written as its string.
		String text = v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime().format(ISO) : String.valueOf(v);
		switch (type) {
		case "Edm.Int16":
		case "Edm.Int32":
		case "Edm.Int64":
		case "Edm.Byte":
		case "Edm.SByte":
		case "Edm.Double":
		case "Edm.Single":
		case "Edm.Decimal":
			try {
				// A non-number for a numeric column fails the request rather than sending a bad
				// literal.
				new java.math.BigDecimal(text.trim());
			} catch (NumberFormatException ex) {
				throw new WrappedException(new InvalidRequestException("The value '" + text + "' is not a number for the column " + col.getName() + "."));
			}
			String n = text.trim();
			// Versions below 4 need a suffix: 42 becomes 42L for Edm.Int64 and 42M for
			// Edm.Decimal.
			return type.equals("Edm.Int64") && serviceVersion < 4.0 ? n + "L" : type.equals("Edm.Decimal") && serviceVersion < 4.0 ? n + "M" : n;
		case "Edm.Boolean":
			// Only "1" or "true" (any case) gives true. Every other value gives false.
			return String.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
		case "Edm.DateTime":
		case "Edm.DateTimeOffset":
		case "Edm.Date": {
			String d = dateText(v, text);
			if (serviceVersion >= 4.0) {
				// Version 4 writes dates bare: Edm.Date keeps only the yyyy-MM-dd part, and the
				// others get a "Z".
				return type.equals("Edm.Date") ? d.substring(0, 10) : d + "Z";
			}
			// Version 3 wraps the value in a typed literal, with "Z" only for datetimeoffset.
			return type.equals("Edm.DateTimeOffset") ? "datetimeoffset'" + d + "Z'" : "datetime'" + d + "'";
		}
		case "Edm.Guid":
			return serviceVersion >= 4.0 ? text : "guid'" + text + "'";
		default:
			// Any other type is sent as a quoted string with doubled quotes.
			return "'" + text.replace("'", "''") + "'";
		}
	}

	/** A date value as yyyy-MM-ddTHH:mm:ss; converted from local time to GMT when ConvertToGMT is set. */
	private String dateText(Object v, String text) {
		LocalDateTime d;
		if (v instanceof Timestamp) {
			d = ((Timestamp) v).toLocalDateTime();
		} else {
			String s = text.trim();
			// A trailing "Z" is dropped before parsing.
			if (s.endsWith("Z")) {
				s = s.substring(0, s.length() - 1);
			}
			try {
				d = ValueConverter.toTimestamp(s).toLocalDateTime();
			} catch (Exception ex) {
				throw new WrappedException(new InvalidRequestException("The value '" + text + "' is not a date."));
			}
		}
		// Only local times are shifted, using the system zone. At +02:00, 10:00 becomes 08:00.
		if (convertToGmt && !useGmt) {
			d = d.atZone(java.time.ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
		}
		return d.format(ISO);
	}
}
