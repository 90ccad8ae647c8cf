package SeldaLor;

/**
 * A select built from another one by a rewrite pass: a copy of its clauses whose select list is
 * kept in two parts, the items passed through (select items: grouping columns, references into a
 * derived table) and the computed items (aggregates and other expressions); the query projects the
 * select items first, then the computed items. The first FROM item added replaces the items copied
 * from the source select, so a derived select can read from another one.
 */
public class DerivedSelect extends BaseReference {
	private CacheMap<TranslatedExpression> items = new CacheMap<>();
	private CacheMap<TranslatedExpression> selectItems = new CacheMap<>();
	private CacheMap<CacheEntry> orderByColumns = new CacheMap<>();
	private boolean tablesReplaced;

	protected DerivedSelect(Options options) {
		super(options);
	}

	public DerivedSelect(BaseReference select) {
		super(select.getOptions());
		copyFrom(select);
		// For a plain source select, its whole select list becomes computed items. A DerivedSelect
		// source keeps its split, copied by copyFrom.
		if (!(select instanceof DerivedSelect)) {
			items.clear();
			for (Expression e : select.getSelectList()) {
				items.add((Expression) e.clone());
			}
			selectItems.clear();
		}
		// This is reset even for a copy, so the first addTable on this select always clears the
		// copied tables.
		tablesReplaced = false;
	}

	@Override
	public void addTable(QualifiedName table) {
		// Only the first table added clears the list; later ones are appended.
		if (!tablesReplaced) {
			tables.clear();
			tablesReplaced = true;
		}
		super.addTable(table);
	}

	/** The computed items, live: passes change the list in place. */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CacheMap getColumns() {
		return items;
	}

	@Override
	public CacheMap<TranslatedExpression> getItems() {
		return items;
	}

	/**
	 * The entries are copied into a new map, so later changes to the map passed in do not reach
	 * this select.
	 */
	public void setItems(CacheMap<? extends TranslatedExpression> list) {
		items = new CacheMap<>();
		items.addAll(list);
	}

	public CacheMap<TranslatedExpression> getSelectItems() {
		return selectItems;
	}

	public void setSelectItems(CacheMap<? extends TranslatedExpression> list, boolean distinct) {
		selectItems = new CacheMap<>();
		selectItems.addAll(list);
		this.distinct = distinct;
	}

	/** The columns the ORDER BY of the select needs besides its select list. */
	public CacheMap<CacheEntry> getOrderByColumns() {
		return orderByColumns;
	}

	/** Sets the GROUP BY list itself: a pass may still fill it. */
	@SuppressWarnings("unchecked")
	public void setGroupBy(CacheMap<? extends TranslatedExpression> list) {
		// The map is kept, not copied, so later additions to it show in this select's GROUP BY.
		groupBy = (CacheMap<TranslatedExpression>) list;
	}

	/** The select list: the select items, then the computed items. */
	@Override
	public ExpressionList<Expression> getSelectList() {
		ExpressionList<Expression> list = new ExpressionList<>();
		// Select items come before computed items; this is the order the query projects.
		for (CacheMap<TranslatedExpression> part : java.util.Arrays.asList(selectItems, items)) {
			for (TranslatedExpression e : part) {
				list.add(e instanceof Expression ? (Expression) e : new ExpressionEntry(e, null));
			}
		}
		// The list is rebuilt on every call and stored in selectList.
		selectList = list;
		return list;
	}

	@Override
	public void setSelectList(ExpressionList<Expression> list) {
		// Setting the list directly drops the split: every entry becomes a computed item.
		selectItems = new CacheMap<>();
		items = new CacheMap<>();
		items.addAll(list);
		selectList = list;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		// This brings selectList up to date with the current items before the base class visits.
		getSelectList();
		super.accept(v);
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		if (src instanceof DerivedSelect) {
			DerivedSelect d = (DerivedSelect) src;
			// The maps are copied through TranslatedExpression.copy rather than shared with the
			// source.
			items = TranslatedExpression.copy(d.items);
			selectItems = TranslatedExpression.copy(d.selectItems);
			orderByColumns = TranslatedExpression.copy(d.orderByColumns);
			tablesReplaced = d.tablesReplaced;
		}
	}
}
