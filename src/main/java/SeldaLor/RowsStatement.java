/*
 * Parses an INSERT-like statement after its verb: INTO, the target table, an optional column list,
 * then one or more VALUES rows or a select, which may be parenthesized. Each parsed row is kept as
 * an array of expressions. accept visits the statement, then its columns, each row's values in
 * order, and the select last. copyFrom rebuilds the row arrays and copies the columns, each row
 * value and the select through TranslatedExpression.copy.
 */
package SeldaLor;

/**
 * The shared form of INSERT and UPSERT: INTO table [(columns)] VALUES (row), (row)... or a
 * SELECT. Kept apart from both so neither is an instance of the other.
 */
public abstract class RowsStatement extends BaseElement {
	protected CacheMap<CacheEntry> columns = new CacheMap<>();
	protected CacheMap<TranslatedExpression[]> rows = new CacheMap<>();
	protected QueryStatement select;

	protected RowsStatement(Options options) {
		super(options);
	}

	protected RowsStatement(TokenReader reader, Options options, String verb) throws Exception {
		super(options);
		reader.expect(verb);
		reader.expect("INTO");
		String[] names = TableNameParser.parseTableName(reader, this);
		tableName = names[2];
		qualifiedName = new QualifiedName(names[0], names[1], names[2]);
		// A parenthesis starts a column list only when SELECT does not follow it, so "INTO t
		// (SELECT ...)" leaves the parenthesis to the select branch below.
		if (reader.current().type == TokenType.Open && !reader.peekNext().isKeyword("SELECT")) {
			reader.consume();
			columns = TableNameParser.parseExpressionList(reader, this);
			reader.expect(")");
		}
		if (reader.accept("VALUES")) {
			do {
				reader.expect("(");
				CacheMap<TranslatedExpression> row = new CacheMap<>();
				do {
					row.add(TableNameParser.parseExpression(reader, this));
				} while (reader.accept(","));
				reader.expect(")");
				// A row's value count must equal the column list's; with no column list any count
				// passes, so rows (1,2) and (1,2,3) may both appear.
				if (!columns.isEmpty() && row.size() != columns.size()) {
					throw reader.error(MessageFormatter.format("VALUES clause does not match with columns list."));
				}
				rows.add(row.getItems().toArray(new TranslatedExpression[0]));
			} while (reader.accept(","));
		} else {
			boolean paren = reader.accept("(");
			select = new SelectStatement(reader, options, this);
			if (paren) {
				reader.expect(")");
			}
		}
	}

	/** The table the rows go to: the target set, else the table named after INTO. */
	@Override
	public QualifiedName getTarget() {
		return super.getTarget() != null ? super.getTarget() : qualifiedName;
	}

	@Override
	public CacheMap<CacheEntry> getColumns() {
		return columns;
	}

	public CacheMap<TranslatedExpression[]> getRows() {
		return rows;
	}

	public QueryStatement getSelect() {
		return select;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visit(this);
		for (CacheEntry c : columns) {
			c.accept(v);
		}
		for (TranslatedExpression[] row : rows) {
			for (TranslatedExpression e : row) {
				e.accept(v);
			}
		}
		if (select != null) {
			select.accept(v);
		}
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		RowsStatement r = (RowsStatement) src;
		columns = TranslatedExpression.copy(r.columns);
		// New row arrays are built, so later changes to this statement's rows leave the source
		// statement's arrays as they were.
		rows = new CacheMap<>();
		for (TranslatedExpression[] row : r.rows) {
			TranslatedExpression[] c = new TranslatedExpression[row.length];
			for (int i = 0; i < row.length; i++) {
				c[i] = TranslatedExpression.copy(row[i]);
			}
			rows.add(c);
		}
		select = TranslatedExpression.copy(r.select);
	}
}
