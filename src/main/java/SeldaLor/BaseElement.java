package SeldaLor;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * The base of every parsed statement and clause: the options (dialect) it was parsed with, the
 * table it names, its target and its parent element.
 */
public abstract class BaseElement implements Cloneable, Node {
	protected Options options;
	protected String tableName;
	protected QualifiedName qualifiedName;
	protected String alias;
	protected QualifiedName target;
	protected BaseElement parent;
	private String name;
	private ExpressionList<TypedLiteral> parameters = new ExpressionList<>();
	private int parameterMarkers;
	private CacheMap<String> indexNames = new CacheMap<>();

	protected BaseElement(Options options) {
		this.options = options;
	}

	public Options getOptions() {
		return options;
	}

	/** The parse context (dialect options) functions are checked against. */
	public Options getContext() {
		return options;
	}

	/** The key column names of the statement's table, when its metadata gave them. */
	public CacheMap<String> getIndexNames() {
		return indexNames;
	}

	public void setIndexNames(CacheMap<String> indexNames) {
		// A null map is replaced by an empty one, so getIndexNames never returns null.
		this.indexNames = indexNames == null ? new CacheMap<>() : indexNames;
	}

	public void setOptions(Options options) {
		this.options = options;
	}

	public BaseElement getParent() {
		return parent;
	}

	public void setParent(BaseElement parent) {
		this.parent = parent;
	}

	public QualifiedName getTarget() {
		return target;
	}

	public void setTarget(QualifiedName target) {
		this.target = target;
	}

	/** The table the statement works on: its qualified name, else its target. */
	public QualifiedName getTable() {
		// The qualified name takes precedence; target is used only when there is none.
		return qualifiedName != null ? qualifiedName : target;
	}

	public String getTableName() {
		QualifiedName t = getTable();
		return t != null ? t.getTableName() : tableName;
	}

	/** Replaces the table the statement works on (the one getTable gives). */
	public void setTable(QualifiedName table) {
		// This writes back to whichever field getTable reads. Target is replaced only when there
		// is no qualified name.
		if (qualifiedName == null && target != null) {
			target = table;
		} else {
			qualifiedName = table;
		}
	}

	public String getAlias() {
		return alias;
	}

	/** The statement's name: its procedure or table name, null when it names none. */
	public String getName() {
		if (name != null) {
			return name;
		}
		QualifiedName t = getTable();
		return t != null ? t.getTableName() : tableName;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The columns the statement names; empty unless a statement lists columns. */
	public CacheMap<CacheEntry> getColumns() {
		return new CacheMap<>();
	}

	/** The columns the statement selects or writes (getColumns under the name the query item uses). */
	public CacheMap<CacheEntry> getSelectColumns() {
		return getColumns();
	}

	/** The WHERE condition, or null. */
	public TranslatedExpression getCriteria() {
		return null;
	}

	/** The select list; empty for statements that project nothing. */
	public ExpressionList<Expression> getSelectList() {
		return new ExpressionList<>();
	}

	/** The named variables (@name) the statement reads, in order of appearance. */
	public ExpressionList<TypedLiteral> getParameters() {
		return parameters;
	}

	/** Numbers the ? markers of a statement, from 1, across its sub-statements. */
	int nextParameterIndex() {
		// All markers are counted at the root, so a statement and its sub-statements share one
		// sequence. For example, the first ? asked for gets 1 and a later one in a subquery gets
		// 2.
		return parent != null ? parent.nextParameterIndex() : ++parameterMarkers;
	}

	/**
	 * The statements directly under this one: sub-selects in its FROM items and expressions, and
	 * united queries; empty for a statement without any.
	 */
	@Override
	public List<BaseElement> getChildren() {
		return ElementScan.of(this).ownLevel().statements;
	}

	/** Hands each statement directly under this one (see getChildren) to the visitor. */
	public void visitChildren(Visitor v) throws Exception {
		for (BaseElement child : getChildren()) {
			v.visit(child);
		}
	}

	/** What the statement is about: its table by default. */
	public Object getValue() {
		return getTable();
	}

	/**
	 * Finds the table a qualifier (table name or alias) refers to, looking at this statement and
	 * then its parents.
	 */
	public QualifiedName resolveName(String name) {
		QualifiedName t = getTable();
		// The match on alias or table name ignores case. When nothing matches here, the search
		// climbs to the parents; at the root it returns null.
		if (t != null && name != null && (name.equalsIgnoreCase(t.getAlias()) || name.equalsIgnoreCase(t.getTableName()))) {
			return t;
		}
		return parent != null ? parent.resolveName(name) : null;
	}

	/**
	 * The statement as SQL text in the default dialect; null when it cannot be written as SQL.
	 */
	public String getText() {
		// Any failure to build the SQL text gives null, and toString then falls back to the class
		// name.
		try {
			DatabaseDialect dialect = DatabaseDialect.createDefault();
			dialect.build(this);
			return dialect.getSql();
		} catch (Exception e) {
			return null;
		}
	}

	/** The error found in the statement after it was parsed (e.g. by a check), or null. */
	public Exception error;

	/** The statement itself, as the engine's statement wrapper hands it on. */
	public BaseElement getBaseElement() {
		return this;
	}

	/** The query tree of a query without errors, else null. */
	public QueryTree getQueryTree() {
		return this instanceof QueryTree && error == null ? (QueryTree) this : null;
	}

	public void accept(Visitor v) throws Exception {
		v.visit(this);
	}

	public void accept(StatementVisitor v) throws Exception {
		accept((Visitor) v);
	}

	/**
	 * A copy made with the class's (Options) constructor and copyFrom.
	 */
	@Override
	public Object clone() {
		try {
			// Every subclass needs a constructor taking Options; setAccessible lets it be
			// non-public.
			Constructor<? extends BaseElement> c = getClass().getDeclaredConstructor(Options.class);
			c.setAccessible(true);
			// The copy starts with null options; copyFrom sets the real ones.
			BaseElement copy = c.newInstance((Options) null);
			copy.copyFrom(this);
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getClass().getName() + " cannot be cloned", e);
		}
	}

	/**
	 * The qualified name, target and parameter list are cloned. Options, parent and index names
	 * stay shared with the source. The marker counter is not copied, so the copy counts from zero.
	 */
	protected void copyFrom(BaseElement src) {
		options = src.options;
		tableName = src.tableName;
		qualifiedName = src.qualifiedName == null ? null : (QualifiedName) src.qualifiedName.clone();
		alias = src.alias;
		target = src.target == null ? null : (QualifiedName) src.target.clone();
		parent = src.parent;
		name = src.name;
		indexNames = src.indexNames;
		parameters = (ExpressionList<TypedLiteral>) src.parameters.clone();
	}

	@Override
	public String toString() {
		String text = getText();
		return text != null ? text : getClass().getSimpleName();
	}
}
