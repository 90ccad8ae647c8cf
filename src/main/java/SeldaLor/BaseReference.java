package SeldaLor;

/**
 * A SELECT the engine builds for itself (over one table, or as a copy of another query). A plain
 * reference may be answered from the cache; CachedReference carries the flag.
 */
public class BaseReference extends SelectStatement implements CachedQuery, ManagedQuery {

	public BaseReference(Options options) {
		super(options);
	}

	/** A SELECT parsed from the reader. */
	public BaseReference(TokenReader reader, Options options) throws Exception {
		super(reader, options);
		// The first FROM table becomes the reference's table; with no FROM it stays null.
		qualifiedName = tables.isEmpty() ? null : tables.get(0);
	}

	/** SELECT * FROM table. */
	public BaseReference(QualifiedName table) {
		super((Options) null);
		if (table != null) {
			tables.add(table);
			qualifiedName = table;
			tableName = table.getTableName();
		}
		// The * is added even when the table is null.
		selectList.add(new AllColumns(null));
	}

	/** Replaces the select list. */
	@SuppressWarnings("unchecked")
	public void setSelect(@SuppressWarnings("rawtypes") ExpressionList items) {
		selectList = (ExpressionList<Expression>) items;
	}

	public void addTable(QualifiedName table) {
		tables.add(table);
	}

	/** The one table the reference reads, or null when it reads none (no FROM). */
	public QualifiedName getQualifiedName() {
		return qualifiedName;
	}

	/** Sets the table the reference reads, replacing its first FROM table. */
	public void setQualifiedName(QualifiedName table) {
		// Only the first FROM item is replaced. A null table removes it with nothing put in its
		// place; with no items, the table is simply inserted.
		if (!tables.isEmpty()) {
			tables.remove(0);
		}
		if (table != null) {
			tables.add(0, table);
		}
		qualifiedName = table;
		tableName = table == null ? null : table.getTableName();
	}

	/** The engine's own copy of a parsed select, which the rewrite passes take. */
	public static BaseReference of(QueryStatement q) {
		// An existing reference is returned as is, not copied, so rewrites change that object.
		if (q instanceof BaseReference) {
			return (BaseReference) q;
		}
		BaseReference r = new BaseReference(q.getOptions());
		r.copyFrom(q);
		return r;
	}

	/**
	 * The FROM items as a join chain: a copy of the first item whose join leads to a copy of the
	 * second (with the second's join kind and ON condition, the same condition objects), and so on.
	 */
	public QualifiedName getFromItem() {
		QualifiedName chain = null;
		// The chain is built back to front, so each item's join can point at the rest already
		// built. The join kind and ON condition come from the next item. For example, A, B JOIN ON
		// c gives a copy of A whose join carries B's kind and c and leads to a copy of B.
		for (int i = tables.size() - 1; i >= 0; i--) {
			QualifiedName t = tables.get(i);
			NameJoin join = null;
			if (chain != null) {
				QualifiedName n = tables.get(i + 1);
				// The condition objects are shared with the FROM items, not copied.
				join = new NameJoin(JoinType.of(n.getJoinType()), chain, (Condition) n.getJoinCondition());
			}
			QualifiedName element = new QualifiedName(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(), join, null, null, null);
			element.copyItem(t);
			chain = element;
		}
		return chain;
	}

	/** Sets the FROM items from a join chain: nested chains are read in place, in chain order. */
	public void setFrom(QualifiedName chain) {
		tables.clear();
		addChain(chain, null, null);
	}

	private void addChain(QualifiedName element, String type, TranslatedExpression on) {
		for (QualifiedName e = element; e != null;) {
			if (e.getNested() != null) {
				// A nested chain is flattened in place. It is given the join kind and ON condition
				// of the link that led to it.
				addChain(e.getNested(), type, on);
			} else {
				QualifiedName item = new QualifiedName(e.getCatalog(), e.getSchema(), e.getName(), e.getAlias());
				item.copyItem(e);
				// The first item gets no join; later ones get the kind of the link that led to
				// them, or a comma when there is none.
				item.setJoin(tables.isEmpty() ? null : type == null ? "," : type, on);
				tables.add(item);
			}
			NameJoin j = e.getJoin();
			if (j == null) {
				break;
			}
			// A CROSS join is written as a comma; every other kind goes by its enum name.
			type = j.getType() == JoinType.CROSS ? "," : j.getType().name();
			on = (TranslatedExpression) j.getCondition();
			e = j.getLeft();
		}
	}

	/**
	 * The FROM items as a chain of sources: the first item's source, whose join leads to the
	 * second's (with the second's join kind and the same ON condition object), and so on.
	 */
	public TableSource getFrom() {
		TableSource chain = null;
		for (int i = tables.size() - 1; i >= 0; i--) {
			JoinElement join = null;
			if (chain != null) {
				QualifiedName n = tables.get(i + 1);
				join = new JoinElement(JoinType.of(n.getJoinType()), chain, (Condition) n.getJoinCondition(), null, null);
			}
			chain = new TableSource(tables.get(i)).withJoin(join);
		}
		return chain;
	}

	/** Sets the FROM items from a chain of sources: nested chains are read in place, in chain order. */
	public void setFrom(TableSource chain) {
		tables.clear();
		addSources(chain, null, null);
	}

	private void addSources(TableSource source, String type, TranslatedExpression on) {
		for (TableSource s = source; s != null;) {
			if (s.isNested()) {
				addSources(s.getNested(), type, on);
			} else if (s.getQualifiedName() != null) {
				QualifiedName item = (QualifiedName) s.getQualifiedName().clone();
				item.setJoin(tables.isEmpty() ? null : type == null ? "," : type, on);
				tables.add(item);
			}
			JoinElement j = s.getJoin();
			if (j == null) {
				break;
			}
			type = j.getJoinType() == JoinType.CROSS ? "," : j.getJoinType().name();
			on = (TranslatedExpression) j.getCondition();
			s = j.getSource();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setSelectList(BaseList items) {
		ExpressionList<Expression> list = new ExpressionList<>();
		list.addAll(items);
		setSelectList(list);
	}

	/** The GROUP BY list, live. */
	@Override
	public BaseList<TranslatedExpression> getGroupBy() {
		// The group list is converted once and stored back, so edits to the returned list change
		// the statement.
		if (!(groupBy instanceof BaseList)) {
			BaseList<TranslatedExpression> list = new BaseList<>();
			list.addAll(groupBy);
			groupBy = list;
		}
		return (BaseList<TranslatedExpression>) groupBy;
	}

	/** Sets the GROUP BY list and how it groups (0 plain; a dialect's ROLLUP or CUBE otherwise). */
	public void setGroupBy(BaseList<TranslatedExpression> list, int mode) {
		groupBy = list;
		groupByMode = mode;
	}

	public int getGroupByMode() {
		return groupByMode;
	}

	private int groupByMode;

	public void setHaving(Condition having) {
		// A plain expression is wrapped in a Predicate, and null clears the HAVING.
		setHaving(having == null ? null : having instanceof Predicate ? (Predicate) having : new Predicate((TranslatedExpression) having));
	}

	/** The ORDER BY items as sort specifications (a copy; setOrderBy writes them back). */
	public BaseList<SortSpec> getOrderSpecs() {
		BaseList<SortSpec> list = new BaseList<>();
		for (SortItem s : orderBy) {
			// Items that are not SortSpec are converted with null extras. Edits to this list take
			// effect only through setOrderBy.
			list.add(s instanceof SortSpec ? (SortSpec) s : new SortSpec(s.getExpression(), s.isDescending(), null, null));
		}
		return list;
	}

	public void setOrderBy(BaseList<SortSpec> list) {
		orderBy = new CacheMap<>();
		orderBy.addAll(list);
	}

	/** True for a statement that is not inside another one. */
	public boolean isTopLevel() {
		return parent == null;
	}

	/** The WHERE condition, as a condition (a plain value, WHERE Done, held as one). */
	public Condition getWhere() {
		// A non-Condition WHERE is wrapped in a new Predicate on every call.
		return criteria == null || criteria instanceof Condition ? (Condition) criteria : new Predicate(criteria);
	}

	public void setWhere(Condition where) {
		setWhere((TranslatedExpression) where);
	}

	public void setWhere(BooleanExpression where) {
		setWhere((TranslatedExpression) where);
	}

	/** The FROM item the query reads from (its first), or null. */
	public QualifiedName getSource() {
		return tables.isEmpty() ? null : tables.get(0);
	}

	/** The items of the select list. */
	public CacheMap<TranslatedExpression> getItems() {
		CacheMap<TranslatedExpression> items = new CacheMap<>();
		items.addAll(getSelectList());
		return items;
	}

	/** The names the reference reads: its FROM items as one join chain (see getFromItem), none without a FROM. */
	public CacheMap<QualifiedName> getNames() {
		CacheMap<QualifiedName> names = new CacheMap<>();
		if (!tables.isEmpty()) {
			// The whole FROM list is one entry here: the head of the join chain.
			names.add(getFromItem());
		}
		return names;
	}

	/** The select list items. */
	public CacheMap<CacheEntry> getAlignments() {
		return getColumns();
	}

	public void setAlignments(CacheMap<CacheEntry> items) {
		ExpressionList<Expression> list = new ExpressionList<>();
		for (CacheEntry e : items) {
			list.add((Expression) e);
		}
		setSelectList(list);
	}

	/** The WHERE condition. */
	public TranslatedExpression getCondition() {
		return criteria;
	}

	public void setCondition(ConditionExpression condition) {
		setWhere((TranslatedExpression) condition);
	}

	/** The HAVING condition. */
	public Predicate getFilter() {
		return having;
	}

	public void setFilter(ConditionExpression filter) {
		setHaving(filter);
	}

	@Override
	public boolean isCached() {
		return true;
	}
}
