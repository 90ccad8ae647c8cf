package SeldaLor;

/**
 * A source in a FROM clause: one table, read as SELECT * FROM it (a reference with no table reads
 * none), or a join of two sources (JoinSource). Passes over the FROM items handle these. As an
 * element of a join chain (BaseReference.getFrom) it carries the join to the next source, and may
 * stand for a nested chain (a parenthesized join).
 */
public class TableSource extends BaseReference {
	private JoinElement join;
	private TableSource nested;

	public TableSource(Options options) {
		super(options);
	}

	public TableSource(QualifiedName table) {
		super(table);
	}

	/** The source named by its alias (or table name), as a qualifier. */
	public TableSource(String alias) {
		this(new QualifiedName(alias));
	}

	/** An element of a join chain: its name, the join to the next source and the nested chain it stands for. */
	public TableSource(String namespace, String schema, String name, String alias, JoinElement join, TableSource nested,
			Object filter, Object group, Object start, Object end) {
		this(new QualifiedName(namespace, schema, name, alias, null, null, filter, group, start, end));
		this.join = join;
		this.nested = nested;
	}

	/** The same source with another join to the next one. */
	TableSource withJoin(JoinElement next) {
		// Only the qualified name, join and nested chain are carried over; this source keeps its
		// own join, so a chain element can be reused with another join.
		TableSource s = new TableSource(getQualifiedName());
		s.join = next;
		s.nested = nested;
		return s;
	}

	/** The alias the source goes by: its alias, else its table name. */
	@Override
	public String getAlias() {
		QualifiedName t = getQualifiedName();
		// Without a qualified name the alias comes from the base reference; otherwise from the
		// name's key.
		return t == null ? super.getAlias() : t.getKey();
	}

	public JoinElement getJoin() {
		return join;
	}

	public boolean isNested() {
		return nested != null;
	}

	public TableSource getNested() {
		return nested;
	}

	/** True when the source is a sub-select. */
	public boolean isQuery() {
		return getQualifiedName() != null && getQualifiedName().isSubquery();
	}

	public QueryStatement getQuery() {
		return getQualifiedName() == null ? null : getQualifiedName().getSubquery();
	}

	/** True when the source is a table of the data source. */
	public boolean isTable() {
		QualifiedName t = getQualifiedName();
		// A sub-select, a function or a nested chain is never a table, even when a name is set.
		return t != null && !t.isSubquery() && t.getFunction() == null && nested == null && t.getName() != null;
	}

	public String getCatalogName() {
		return getQualifiedName() == null ? null : getQualifiedName().getCatalog();
	}

	public String getSchemaName() {
		return getQualifiedName() == null ? null : getQualifiedName().getSchema();
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		// Only another TableSource supplies a join and a nested chain; copying from any other
		// element leaves both as they were.
		if (src instanceof TableSource) {
			join = ((TableSource) src).join;
			nested = ((TableSource) src).nested;
		}
	}
}
