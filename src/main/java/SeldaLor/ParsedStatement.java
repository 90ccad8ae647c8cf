package SeldaLor;

/**
 * Holds a parsed <code>SQL</code> statement including the original <code>SQL</code>,
 * statement type and parsed <code>abstract syntax tree</code>.
 * <p>The fields of ParsedStatement are final.<p>
 */
final class ParsedStatement {
	/**
	 * All fields are final and are set only by the constructors.
	 */
	private final String sql;
	private final StatementType type;
	private final BaseElement statement;

	/**
	 * Creates a new ParsedStatement instance.
	 */
	private ParsedStatement(String sql, StatementType type, BaseElement element) {
		this.sql = sql;
		this.type = type;
		this.statement = element;
	}
	
	/**
	 * Creates a new ParsedStatement instance for non-parsed statements.
	 */
	public ParsedStatement(String sql, StatementType type) {
		this(sql, type, null);
	}
	
	/**
	 * Creates a new ParsedStatement instance for parsed statements.
	 */
	public static ParsedStatement of(String sql, BaseElement element) {
		StatementType type;
		// Order matters for subclasses, since the first instanceof match wins. A null element
		// fails every test and gets OTHERS.
		if (element instanceof AlterStatement) {
			type = StatementType.ALTER;
		} else if (element instanceof CreateUserStatement) {
			type = StatementType.CREATE_USER;
		} else if (element instanceof CreateDatabaseStatement) {
			type = StatementType.CREATE_DATABASE;
		} else if (element instanceof CreateTableStatement) {
			type = StatementType.CREATE_TABLE;
		} else if (element instanceof DropStatement || element instanceof DropTableStatement) {
			type = StatementType.DROP;
		} else if (element instanceof DeleteStatement) {
			type = StatementType.DELETE;
		} else if (element instanceof GrantStatement) {
			type = StatementType.GRANT;
		} else if (element instanceof RevokeStatement) {
			type = StatementType.REVOKE;
		} else if (element instanceof InsertStatement) {
			type = StatementType.INSERT;
		} else if (element instanceof ShowStatement) {
			ShowStatement showStatement = (ShowStatement) element;
			// Show kinds 4 and 33 get their own types, and every other kind is SHOW_OTHERS.
			if (showStatement.getKind() == 4) {
				type = StatementType.SHOW_COLUMNS;
			} else if (showStatement.getKind() == 33) {
				type = StatementType.SHOW_TABLES;
			} else {
				type = StatementType.SHOW_OTHERS;
			}
		} else if (element instanceof SelectStatement) {
			type = StatementType.SELECT;
		} else if (element instanceof SelectVariableStatement) {
			type = StatementType.SELECT_VARIABLE;
		} else if (element instanceof SetStatement) {
			type = StatementType.SET;
		} else if (element instanceof UpsertStatement) {
			type = StatementType.UPSERT;
		} else if (element instanceof UpdateStatement) {
			type = StatementType.UPDATE;
		} else if (element instanceof UseStatement) {
			type = StatementType.USE;
		} else if (element instanceof ExecStatement) {
			type = StatementType.EXEC;
		} else if (element instanceof CallStatement) {
			// Calls are given the same type as EXEC statements.
			type = StatementType.EXEC;
		} else if (element instanceof DescribeStatement) {
			type = StatementType.DESCRIBE;
		} else {
			type = StatementType.OTHERS;
		}
		return new ParsedStatement(sql, type, element);
	}

	/**
	 * @return the original SQL
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * @return the parsed statement, or null for non-parsed statements
	 */
	public BaseElement getStatement() {
		return statement;
	}

	/**
	 * @return the statement type
	 */
	public StatementType getType() {
		return type;
	}
}
