package SeldaLor;

/**
 * DELETE [FROM] table [[AS] alias] [WHERE condition] [LIMIT n].
 */
public class DeleteStatement extends BaseElement implements DeleteElement {
	private TranslatedExpression criteria;
	private TranslatedExpression limit;

	public DeleteStatement(Options options) {
		super(options);
	}

	public DeleteStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		reader.expect("DELETE");
		// FROM is optional: "DELETE t" and "DELETE FROM t" parse the same.
		reader.accept("FROM");
		String[] names = TableNameParser.parseTableName(reader, this);
		// The table name is the last of the three name parts.
		tableName = names[2];
		alias = SelectStatement.parseAlias(reader);
		qualifiedName = new QualifiedName(names[0], names[1], names[2], alias);
		// WHERE is read before LIMIT, so "LIMIT 5 WHERE ..." leaves the WHERE unparsed.
		if (reader.accept("WHERE")) {
			criteria = TableNameParser.parseExpression(reader, this);
		}
		// The limit is kept as an expression and not evaluated here.
		if (reader.accept("LIMIT")) {
			limit = TableNameParser.parseExpression(reader, this);
		}
	}

	@Override
	public TranslatedExpression getCriteria() {
		return criteria;
	}

	/** The LIMIT row count, or null. */
	public TranslatedExpression getLimit() {
		return limit;
	}

	/** None: the grammar's DELETE names its rows by its WHERE, not by a SELECT. */
	@Override
	public QueryStatement getSelect() {
		return null;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		// The visitor sees the statement first, then its criteria.
		v.visit(this);
		if (criteria != null) {
			criteria.accept(v);
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		DeleteStatement d = (DeleteStatement) src;
		criteria = TranslatedExpression.copy(d.criteria);
		limit = TranslatedExpression.copy(d.limit);
	}
}
