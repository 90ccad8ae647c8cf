/*
 * Parses an UPDATE into its target table, its SET assignments, an optional WHERE condition and an
 * optional LIMIT, and exposes these to visitors and to copying. The constructor reads the clauses
 * in a fixed order because the reader only moves forward, so LIMIT is accepted only after WHERE.
 */
package SeldaLor;

/**
 * UPDATE table [[AS] alias] SET c = e, ... [WHERE condition] [LIMIT n].
 */
public class UpdateStatement extends BaseElement implements UpdateElement {
	/**
	 * Holds each SET item as a ColumnAssignment whose value is the right-hand side; getColumns
	 * returns this same map.
	 */
	private CacheMap<CacheEntry> setList = new CacheMap<>();
	private TranslatedExpression criteria;
	private TranslatedExpression limit;

	public UpdateStatement(Options options) {
		super(options);
	}

	public UpdateStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("UPDATE");
		String[] names = TableNameParser.parseTableName(reader, this);
		tableName = names[2];
		alias = SelectStatement.parseAlias(reader);
		qualifiedName = new QualifiedName(names[0], names[1], names[2], alias);
		reader.expect("SET");
		do {
			Token t = reader.current();
			TranslatedExpression e = TableNameParser.parseExpression(reader, this);
			// An item counts as an assignment only when it is a comparison with a column on its
			// left and = as its operator, so a = b + 1 passes and a > 1 is rejected, with the
			// error quoting the token that began the item.
			if (!(e instanceof ComparisonExpression) || !(((ComparisonExpression) e).getLeft() instanceof ColumnAssignment)
					|| ((ComparisonExpression) e).getOperator() != Operator.EQUAL) {
				throw reader.error(MessageFormatter.format("Expected column = value but found '{0}'.", t.text));
			}
			ComparisonExpression c = (ComparisonExpression) e;
			ColumnAssignment col = (ColumnAssignment) c.getLeft();
			// Rebuilt so that the assignment itself carries the right side as its value; the next
			// line keeps the column's qualifier.
			ColumnAssignment set = new ColumnAssignment(col.getColumnName(), col.getName(), c.getRight());
			set.setQualifier(col.getQualifier());
			setList.add(set);
		} while (reader.accept(","));
		if (reader.accept("WHERE")) {
			criteria = TableNameParser.parseExpression(reader, this);
		}
		if (reader.accept("LIMIT")) {
			limit = TableNameParser.parseExpression(reader, this);
		}
	}

	public CacheMap<CacheEntry> getSetList() {
		return setList;
	}

	@Override
	public CacheMap<CacheEntry> getColumns() {
		return setList;
	}

	@Override
	public TranslatedExpression getCriteria() {
		return criteria;
	}

	public TranslatedExpression getWhere() {
		return criteria;
	}

	/** The table the statement updates, with its alias. */
	public QualifiedName getTableRef() {
		return qualifiedName;
	}

	/** The LIMIT row count, or null. */
	public TranslatedExpression getLimit() {
		return limit;
	}

	/** None: the grammar's UPDATE takes its values from SET, not from a SELECT. */
	@Override
	public QueryStatement getSelect() {
		return null;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		// Visits the statement first, then each assignment in order, then the WHERE condition; the
		// LIMIT expression is not visited.
		v.visit(this);
		for (CacheEntry c : setList) {
			c.accept(v);
		}
		if (criteria != null) {
			criteria.accept(v);
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		UpdateStatement u = (UpdateStatement) src;
		setList = TranslatedExpression.copy(u.setList);
		criteria = TranslatedExpression.copy(u.criteria);
		limit = TranslatedExpression.copy(u.limit);
	}
}
