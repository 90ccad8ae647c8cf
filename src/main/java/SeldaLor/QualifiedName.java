package SeldaLor;

/**
 * A name of up to three parts (catalog, schema, table) with an alias. As a FROM item it may also
 * stand for a sub-select and carry the join that attaches it to the items before it.
 */
public class QualifiedName implements Cloneable {
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private QueryStatement subquery;
	private String joinType;
	private TranslatedExpression joinCondition;
	private FunctionExpression function;
	/** As an element of a join chain: the join to the next element, and a nested chain it stands for. */
	private NameJoin chainJoin;
	private QualifiedName next;
	/** The filter, grouping and row range (start, end) a pass attached to the item. */
	private Object filter;
	private Object group;
	private Object start;
	private Object end;

	/**
	 * Name only; catalog, schema and alias are null.
	 */
	public QualifiedName(String name) {
		this(null, null, name, null);
	}

	public QualifiedName(String catalog, String schema, String name) {
		this(catalog, schema, name, null);
	}

	public QualifiedName(String catalog, String schema, String name, String alias) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.alias = alias;
	}

	/** A sub-select in FROM with its alias. */
	public QualifiedName(QueryStatement subquery, String alias) {
		// The alias doubles as the name, so getName and getKey both give the alias for a
		// sub-select.
		this(null, null, alias, alias);
		this.subquery = subquery;
	}

	/**
	 * An element of a join chain: the name, its join to the next element, the nested chain it
	 * stands for (a parenthesized join, read under the alias), its filter and grouping.
	 */
	public QualifiedName(String namespace, String schema, String name, String alias, JoinClause join, QualifiedName next,
			Object filter, Object group) {
		this(namespace, schema, name, alias, join, next, filter, group, null, null);
	}

	/** As above, with the row range (start and end; the join pass calls them order and limit). */
	public QualifiedName(String namespace, String schema, String name, String alias, JoinClause join, QualifiedName next,
			Object filter, Object group, Object start, Object end) {
		this(namespace, schema, name, alias);
		// A plain JoinClause is rebuilt as a NameJoin from its type, left side and condition; null
		// stays null.
		this.chainJoin = join == null || join instanceof NameJoin ? (NameJoin) join
				: new NameJoin(join.getType(), join.getLeft(), join.getCondition());
		this.next = next;
		this.filter = filter;
		this.group = group;
		this.start = start;
		this.end = end;
	}

	public QualifiedName getNext() {
		return next;
	}

	/** The nested join chain the element stands for, or null. */
	public QualifiedName getNested() {
		// Returns the same field as getNext: the chain link and the nested chain are one
		// reference.
		return next;
	}

	public Object getFilter() {
		return filter;
	}

	public Object getGroup() {
		return group;
	}

	public Object getStart() {
		return start;
	}

	public Object getEnd() {
		return end;
	}

	/**
	 * getOrder and getLimit return start and end.
	 */
	public Object getOrder() {
		return start;
	}

	public Object getLimit() {
		return end;
	}

	/** The first part of a three-part name. */
	public String getNamespace() {
		return catalog;
	}

	public String getLocalName() {
		return name;
	}

	/** True when the name is a table's name that a namespace or schema may be put before. */
	public boolean isQualifiable() {
		// A chain element that links to another is not qualifiable, nor is a sub-select or a table
		// function.
		return subquery == null && function == null && next == null && name != null;
	}

	/** A derived table in FROM: a select read under an alias, named after the source it was derived from. */
	public QualifiedName(QueryStatement subquery, String alias, String sourceName) {
		// Unlike the two-argument form, the name here is the source's name, not the alias.
		this(null, null, sourceName, alias);
		this.subquery = subquery;
	}

	/** Takes the sub-select and table function of another item (not its name or join). */
	void copyItem(QualifiedName other) {
		// Name, alias, join and chain fields are left as they are.
		subquery = other.subquery;
		function = other.function;
	}

	/** True when the item is a select of its own (a derived table). */
	public boolean isDerived() {
		return subquery != null;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getDatabase() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return name;
	}

	/** The site part of a SharePoint table name: the catalog. */
	public String getSite() {
		return catalog;
	}

	/** The list part of a SharePoint table name (the sub-site or library path): the schema. */
	public String getList() {
		return schema;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The alias if there is one, else the table name: the name columns are qualified with. */
	public String getKey() {
		// An empty alias counts as none: alias "" on table t gives "t".
		return alias != null && alias.length() > 0 ? alias : name;
	}

	/** The dotted name, e.g. "cat.schema.table", without quoting. */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		if (catalog != null && catalog.length() > 0) {
			sb.append(catalog).append('.');
		}
		// With a catalog but an empty schema, a dot still stands for the schema: catalog c and
		// table t give "c..t".
		if (schema != null && schema.length() > 0) {
			sb.append(schema).append('.');
		} else if (sb.length() > 0) {
			sb.append('.');
		}
		// A null name writes nothing after the prefix: catalog c, schema s give "c.s.".
		return sb.append(name == null ? "" : name).toString();
	}

	/** The name as messages show it: the dotted name. */
	public String getDisplayName() {
		return getFullName();
	}

	/** The dotted name as the path of the table: the same as getFullName. */
	public String getPath() {
		return getFullName();
	}

	/** The dotted name, as getFullName. */
	public String getText() {
		return getFullName();
	}

	public QueryStatement getSubquery() {
		return subquery;
	}

	public boolean isSubquery() {
		return subquery != null;
	}

	/** INNER, LEFT, RIGHT, FULL, CROSS or "," for a FROM list; null for the first item. */
	public String getJoinType() {
		return joinType;
	}

	public TranslatedExpression getJoinCondition() {
		return joinCondition;
	}

	public void setJoin(String joinType, TranslatedExpression condition) {
		// This does not change a chain element's getJoin, which returns chainJoin whenever
		// chainJoin or next is set.
		this.joinType = joinType;
		this.joinCondition = condition;
	}

	/** The call of a table function in FROM (e.g. ExecSP('proc', 1)), or null for a table. */
	public FunctionExpression getFunction() {
		return function;
	}

	public void setFunction(FunctionExpression function) {
		this.function = function;
	}

	/** The join that attaches the item to the items before it (left side not known here), or null. */
	public NameJoin getJoin() {
		// A chain element answers only with its chain join, which may be null; joinType and
		// joinCondition are then ignored.
		if (chainJoin != null || next != null) {
			return chainJoin;
		}
		// The first item and a comma in a FROM list have no join. A new NameJoin is built on each
		// call, and joinCondition must be a Condition, or the cast throws.
		return joinType == null || joinType.equals(",") ? null : new NameJoin(JoinType.of(joinType), null, (Condition) joinCondition);
	}

	/** True when the item carries a join (to the item after it in a chain, or from the items before it). */
	public boolean isJoin() {
		return getJoin() != null;
	}

	/** The named table itself. */
	public QualifiedName getTable() {
		return this;
	}

	/** True when the item names a table (not a sub-select). */
	public boolean isResolved() {
		// Unlike isQualifiable, a table function or chain element counts as resolved when it has a
		// name.
		return subquery == null && name != null;
	}

	/** True when the name carries a catalog or schema. */
	public boolean isQualified() {
		// && binds before ||; empty strings count as absent.
		return catalog != null && catalog.length() > 0 || schema != null && schema.length() > 0;
	}

	/**
	 * Visits the item, then its sub-select, then its join condition; the table function and chain
	 * are not visited.
	 */
	public void accept(Visitor v) throws Exception {
		v.visit(this);
		if (subquery != null) {
			subquery.accept(v);
		}
		if (joinCondition != null) {
			joinCondition.accept(v);
		}
	}

	@Override
	public Object clone() {
		// The sub-select, function and join condition are cloned. The chain join, next link,
		// filter, group and row range are the same objects in both copies, so changes made through
		// them show in both.
		QualifiedName copy = new QualifiedName(catalog, schema, name, alias);
		copy.subquery = subquery == null ? null : (QueryStatement) subquery.clone();
		copy.joinType = joinType;
		copy.function = function == null ? null : (FunctionExpression) function.clone();
		copy.joinCondition = joinCondition == null ? null : (TranslatedExpression) joinCondition.clone();
		copy.chainJoin = chainJoin;
		copy.next = next;
		copy.filter = filter;
		copy.group = group;
		copy.start = start;
		copy.end = end;
		return copy;
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
