/*
 * Tests for a SQL front end: the tokenizer, MySQL-plugin parsing into typed statement objects,
 * expression evaluation, keeping errors with their statement, dialect writers, privilege checks
 * and SqlBuilder fragments. The helpers mysql, one and write send text through Command.parse, and
 * most tests call them. Tests share no state except the Dialect entry in Settings.current. The
 * SqlBuilder test sets that entry and clears it in a finally block, so later tests start without
 * it.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlFrontEndTest {

	/**
	 * Returns one Command per statement found in the text, each carrying either its statement or
	 * its error.
	 */
	private static Command[] mysql(String sql) {
		return Command.parse(sql, MySqlParserPlugin.getInstance());
	}

	/**
	 * Fails the test unless the text yields exactly one command with no error. The message
	 * supplier renders the error only when the assertion fails. Wrapping the command in
	 * ParsedStatement lets callers check its classified type.
	 */
	private static ParsedStatement one(String sql) {
		Command[] c = mysql(sql);
		assertEquals(1, c.length);
		assertNull(c[0].getError(), () -> String.valueOf(c[0].getError()));
		return ParsedStatement.of(c[0].getSql(), c[0].getStatement());
	}

	/**
	 * Parses with the default context rather than the MySQL plugin and writes the first statement.
	 * build must run before getSql reads the produced text.
	 */
	private static String write(String dialect, String sql) throws Exception {
		DatabaseDialect d = DatabaseDialect.forName(dialect);
		d.build(Command.parse(sql, SqlContext.getDefault())[0].getStatement());
		return d.getSql();
	}

	@Test
	void lexerReadsQuotesCommentsAndVariables() throws Exception {
		// One line covers a versioned comment, a bracket-quoted name with a space, a dot, a
		// backtick name, a doubled quote, a system variable and a trailing line comment.
		TokenReader r = new TokenReader("/*!40101 SET x=1*/ [a b].`c` 'it''s' @@SESSION.v -- end");
		Token c = r.next();
		assertEquals(TokenType.Comment, c.type);
		assertTrue(c.value.startsWith("!40101"));
		assertEquals("a b", r.next().value);
		assertTrue(r.next().matches("."));
		assertEquals("c", r.next().value);
		// The doubled single quote inside the literal comes back as one quote.
		assertEquals("it's", r.next().value);
		assertTrue(r.next().isKeyword("@@SESSION"));
		// After "." and "v" are consumed the reader reports its end, so the trailing line comment
		// is not handed out as a token. Resetting to the mark makes peek show "." again without
		// consuming it.
		int mark = r.mark();
		r.next();
		r.next();
		assertTrue(r.isAtEnd());
		r.reset(mark);
		assertEquals(".", r.peek().text);
	}

	@Test
	void clientLoginStatementsAreClassified() throws Exception {
		// The variable name is returned without its @@ prefix.
		ParsedStatement v = one("select @@version_comment limit 1");
		assertEquals(StatementType.SELECT_VARIABLE, v.getType());
		assertEquals("version_comment", ((VariableQuery) v.getStatement()).getVariableName());
		SetStatement set = (SetStatement) one("SET NAMES utf8mb4").getStatement();
		assertEquals("NAMES", set.getName(0));
		assertEquals("utf8mb4", set.getValue(0));
		SetStatement auto = (SetStatement) one("SET autocommit=1, @x = 'a'").getStatement();
		assertEquals("1", auto.getValue(0));
		// The second assignment is a user variable, so its scope reads "@" while its name stays
		// separate.
		assertEquals("@", auto.getScope(1));
		// SHOW DATABASES has no type of its own and lands in SHOW_OTHERS, unlike SHOW TABLES and
		// SHOW COLUMNS.
		assertEquals(StatementType.SHOW_OTHERS, one("SHOW DATABASES").getType());
		assertEquals(StatementType.SHOW_TABLES, one("SHOW FULL TABLES FROM db").getType());
		assertEquals(StatementType.SHOW_COLUMNS, one("SHOW COLUMNS FROM t LIKE 'a%'").getType());
		assertEquals("db", ((UseStatement) one("USE db").getStatement()).getDatabaseName());
		assertEquals(StatementType.DESCRIBE, one("DESCRIBE t").getType());
		assertEquals(StatementType.CREATE_USER, one("CREATE USER 'u'@'%' IDENTIFIED BY 'p'").getType());
		assertEquals(StatementType.GRANT, one("GRANT SELECT, INSERT ON db.* TO 'u'@'localhost'").getType());
		// A statement that is only a versioned comment stays a CommentStatement and is not parsed
		// as the SET inside it.
		assertTrue(one("/*!40101 SET NAMES utf8 */").getStatement() instanceof CommentStatement);
		assertTrue(one("COMMIT").getStatement() instanceof CommitStatement);
		assertTrue(one("ROLLBACK").getStatement() instanceof RollbackStatement);
		assertTrue(one("BEGIN").getStatement() instanceof StartTransaction);
		// Serializing keeps IF NOT EXISTS and backtick-quotes the database name.
		assertEquals("CREATE DATABASE IF NOT EXISTS `d`", MySqlParserPlugin.getInstance().serialize(one("CREATE DATABASE IF NOT EXISTS d").getStatement()));
		assertEquals("COMMIT", MySqlParserPlugin.getInstance().serialize(one("COMMIT").getStatement()));
	}

	@Test
	void selectClausesAreParsed() throws Exception {
		ParsedStatement p = one("SELECT a.x, COUNT(*) AS n FROM s.t AS a LEFT JOIN u b ON a.id = b.id "
				+ "WHERE a.x > 1 AND NOT b.y LIKE 'q%' GROUP BY a.x HAVING COUNT(*) > 2 ORDER BY n DESC LIMIT 10 OFFSET 5");
		assertEquals(StatementType.SELECT, p.getType());
		SelectStatement s = (SelectStatement) p.getStatement();
		assertEquals(2, s.getSelectList().size());
		assertEquals("n", s.getSelectList().get(1).getAlias());
		// Joined tables follow the FROM table in source order, so index 1 is u with alias b.
		assertEquals("LEFT", s.getTables().get(1).getJoinType());
		assertEquals("s", s.getTables().get(0).getSchema());
		assertEquals("10", s.getLimit().getDataValue().asString(null));
		assertEquals("5", s.getOffset().getDataValue().asString(null));
		assertTrue(s.getOrderBy().get(0).isDescending());
		// Looking up the alias returns the very table entry from the list, not a copy.
		assertSame(s.getTables().get(1), s.resolveName("b"));
		// In "LIMIT 2, 4" the first number is the offset and the second the row count. With TOP 3
		// also present, the limit read back is 4.
		SelectStatement m = (SelectStatement) one("SELECT TOP 3 * FROM t LIMIT 2, 4 ").getStatement();
		assertEquals("2", m.getOffset().getDataValue().asString(null));
		assertEquals("4", m.getLimit().getDataValue().asString(null));
		// The part after UNION ALL hangs off getUnion, and its derived table w is flagged as a
		// subquery.
		SelectStatement u = (SelectStatement) one("SELECT a FROM t UNION ALL SELECT b FROM (SELECT b FROM v) w").getStatement();
		assertTrue(u.isUnionAll());
		assertTrue(u.getUnion().getTables().get(0).isSubquery());
	}

	@Test
	void expressionsFollowPrecedence() throws Exception {
		// OR binds loosest, so it is the root. Worked value: 2*3 gives 6, plus 1 gives 7, and 7 =
		// 7 is true, so the whole expression is true whatever the AND side yields (NOT 1 BETWEEN 2
		// AND 3 is true, 'a' IN ('b') is false).
		TranslatedExpression e = TableNameParser.parseExpression(new TokenReader("1 + 2 * 3 = 7 OR NOT 1 BETWEEN 2 AND 3 AND 'a' IN ('b')"), (Options) null);
		assertTrue(e instanceof LogicalExpression);
		assertEquals(LogicalOperator.Or, ((LogicalExpression) e).getOperator());
		assertTrue(e.evaluate().getBoolean(false));
		// 1 IS NULL is false, so the ELSE branch gives 'b'.
		assertEquals("b", TableNameParser.parseExpression(new TokenReader("CASE WHEN 1 IS NULL THEN 'a' ELSE 'b' END"), (Options) null).evaluate().asString(null));
		// % matches any tail and case is ignored. The pair with the check below shows "." is
		// literal: "a.c" does not match "abc".
		assertTrue(ComparisonExpression.like("a.c%", "A.cde"));
		TranslatedExpression cd = TableNameParser.parseExpression(new TokenReader("count(DISTINCT a + 1)"), (Options) null);
		// The clone prints bracketed names, puts the arithmetic in parentheses and keeps DISTINCT.
		assertEquals("count(DISTINCT ([a] + 1))", ((TranslatedExpression) cd.clone()).toString());
		assertFalse(ComparisonExpression.like("a.c", "abc"));
	}

	@Test
	void dataChangeStatementsAreParsed() throws Exception {
		InsertStatement i = (InsertStatement) one("INSERT INTO t (a, b) VALUES (1, 'x'), (2, ?)").getStatement();
		assertEquals(2, i.getRows().size());
		// The type comes from the statement object alone; the SQL text passed here is empty.
		assertEquals(StatementType.INSERT, ParsedStatement.of("", i).getType());
		assertNotNull(((InsertStatement) one("INSERT INTO t (a) SELECT a FROM u").getStatement()).getSelect());
		UpdateStatement up = (UpdateStatement) one("UPDATE t SET a = a + 1, b = NULL WHERE c = 2 LIMIT 3").getStatement();
		assertEquals(2, up.getSetList().size());
		assertEquals("3", up.getLimit().getDataValue().asString(null));
		DeleteStatement d = (DeleteStatement) one("DELETE FROM t WHERE a IS NOT NULL LIMIT 1").getStatement();
		assertEquals("1", d.getLimit().getDataValue().asString(null));
		assertEquals(StatementType.UPSERT, one("UPSERT INTO t (a) VALUES (1)").getType());
		MergeStatement mg = (MergeStatement) one("MERGE INTO t AS x USING s AS y ON x.id = y.id "
				+ "WHEN MATCHED THEN UPDATE SET a = y.a WHEN NOT MATCHED THEN INSERT (id, a) VALUES (y.id, y.a)").getStatement();
		assertEquals(2, mg.getWhenClauses().size());
		assertEquals(StatementType.EXEC, one("EXEC p 1, 'a'").getType());
		assertEquals(2, ((CallStatement) one("CALL p (?, ?)").getStatement()).getArguments().size());
		assertTrue(one("CREATE TABLE t (id INT PRIMARY KEY, n VARCHAR(20) NOT NULL)").getStatement() instanceof CreateTableStatement);
		assertTrue(((DropTableStatement) one("DROP TABLE IF EXISTS a.t").getStatement()).getIfExists());
	}

	@Test
	void errorsStayWithTheirStatement() {
		// The semicolon inside the quoted literal does not split, so three commands result. A
		// failing first or last statement does not stop the middle one from parsing.
		Command[] c = mysql("SELECT a FROM t WHERE ; SELECT 'x;y' FROM u; SELECT FROM");
		assertEquals(3, c.length);
		assertNotNull(c[0].getError());
		assertTrue(c[0].getError().getMessage().contains("position 21"), c[0].getError().getMessage());
		assertNull(c[1].getError());
		// The command text is cut at the separator, without the semicolon or the space around it.
		assertEquals("SELECT 'x;y' FROM u", c[1].getSql());
		assertNotNull(c[2].getError());
		// An unterminated literal and a SET item with no value each give an error, not an
		// exception.
		assertNotNull(mysql("SELECT 'open")[0].getError());
		assertNotNull(mysql("UPDATE t SET a WHERE b = 1")[0].getError());
	}

	@Test
	void dialectsWriteTheSameMeaning() throws Exception {
		String sql = "SELECT a.x AS k, b.y FROM t a INNER JOIN u b ON a.id = b.id WHERE a.x <> 'it''s' ORDER BY k LIMIT 5 OFFSET 10";
		// This writer brackets names, writes AS before table aliases and keeps LIMIT/OFFSET.
		assertEquals("SELECT [a].[x] AS [k], [b].[y] FROM [t] AS [a] INNER JOIN [u] AS [b] ON [a].[id] = [b].[id] "
				+ "WHERE [a].[x] <> 'it''s' ORDER BY [k] LIMIT 5 OFFSET 10", write("sqlite", sql));
		// Oracle double-quotes names, drops AS before table aliases and turns LIMIT 5 OFFSET 10
		// into OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY.
		assertEquals("SELECT \"a\".\"x\" AS \"k\", \"b\".\"y\" FROM \"t\" \"a\" INNER JOIN \"u\" \"b\" ON \"a\".\"id\" = \"b\".\"id\" "
				+ "WHERE \"a\".\"x\" <> 'it''s' ORDER BY \"k\" OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY", write("oracle", sql));
		DatabaseDialect oracle = new OracleDialect();
		// Without a FROM clause the Oracle writer adds FROM DUAL.
		oracle.build(Command.parse("SELECT 1").getStatement());
		assertEquals("SELECT 1 FROM DUAL", oracle.getSql());
		assertEquals("UPDATE `t` SET `a` = (`a` + 1) WHERE `c` = 2 LIMIT 3", write("mysql", "UPDATE t SET a = a + 1 WHERE c = 2 LIMIT 3"));
		// An unrecognised dialect name still writes bracket style. DELETE t gains FROM, and the OR
		// condition is wrapped in parentheses.
		assertEquals("DELETE FROM [t] WHERE ([a] = 1 OR [b] IN (1, 2))", write("unknown", "DELETE t WHERE a = 1 OR b IN (1, 2)"));
		assertEquals("MERGE INTO \"t\" USING \"s\" ON \"t\".\"id\" = \"s\".\"id\" WHEN MATCHED THEN DELETE",
				write("oracle", "MERGE INTO t USING s ON t.id = s.id WHEN MATCHED THEN DELETE"));
		// An alias given in brackets parses the same as a bare one.
		assertEquals("MERGE INTO [t] AS [x] USING [s] AS [y] ON [x].[id] = [y].[id] WHEN MATCHED THEN DELETE",
				write("sqlite", "MERGE INTO t AS [x] USING s AS y ON x.id = y.id WHEN MATCHED THEN DELETE"));
		// Parsing the written text again yields identical text.
		String round = write("sqlite", sql);
		assertEquals(round, write("sqlite", round));
	}

	@Test
	void privilegesFollowScope() throws Exception {
		PrivilegeSet set = new PrivilegeSet(null, "u");
		// checkPrivilegeMask below is true for 32 alone but false for 8 | 32 under this mask.
		set.setPrivilegeMask(8 | 32);
		Account account = new Account("u", set);
		// Only "u" has an account; every other user resolves to null.
		AccountStore store = user -> "u".equals(user) ? account : null;
		// Table-level grants allow only Select_priv, and only for "u".
		ExternalPrivilegeChecker tables = (user, p) -> "u".equals(user) && p == Privilege.Select_priv;
		PrivilegeChecker checker = PrivilegeChecker.create(store, tables);
		// SELECT passes through the table-level checker. DELETE, SET and any request for an
		// unknown user are refused.
		assertTrue(checker.isAllowed("u", one("SELECT a FROM t").getType()));
		assertFalse(checker.isAllowed("u", one("DELETE FROM t").getType()));
		assertTrue(checker.isAllowed("u", one("CREATE DATABASE d").getType()));
		assertFalse(checker.isAllowed("u", one("SET NAMES utf8").getType()));
		assertFalse(checker.isAllowed("nobody", one("CREATE DATABASE d").getType()));
		// With no table-level checker, SELECT is refused even for a known account.
		assertFalse(PrivilegeChecker.create(store, null).isAllowed("u", StatementType.SELECT));
		assertTrue(set.checkPrivilegeMask(32));
		assertFalse(set.checkPrivilegeMask(8 | 32));
		set.setPrivilegeMask(16);
		// Mask 16 refuses DROP TABLE while mask 64 allows it.
		assertFalse(checker.isAllowed("u", one("DROP TABLE t").getType()));
		set.setPrivilegeMask(64);
		assertTrue(checker.isAllowed("u", one("DROP TABLE t").getType()));
		// All_priv makes even Super_priv pass, and the clone keeps that grant.
		set.setPrivilege(PrivilegeType.All_priv);
		assertTrue(set.clone().checkPrivilege(PrivilegeType.Super_priv));
	}

	@Test
	void sqlBuilderWritesTemplateValuesOfAStatement() throws Exception {
		BaseReference q = new BaseReference((Options) null);
		q.copyFrom(Command.parse("SELECT a, UPPER(CONCAT(b, LOWER(c))), LENGTH(d), a FROM t "
				+ "WHERE a = '1' AND (n LIKE 'x%' OR k > 2) GROUP BY a, 1 ORDER BY a DESC, n LIMIT 5", SqlContext.getDefault())[0].getStatement());
		// Accepts a function only when its name is UPPER, ignoring case, and passes it through
		// unchanged.
		FunctionSupport upperOnly = new FunctionSupport() {
			public TranslatedExpression translate(Expression e) {
				return e;
			}

			public boolean isSupported(Expression e) {
				return "UPPER".equalsIgnoreCase(e.getName());
			}
		};
		SqlBuilder b = new SqlBuilder();
		// A supported function is written whole, nested ones included; an unsupported one leaves its columns.
		assertEquals("a,UPPER(CONCAT(b,LOWER(c))),d", b.selectColumnList(upperOnly, q));
		// a is typed INTEGER and n VARCHAR; k has no entry.
		ColumnLookup cols = new ColumnLookup(new Column[] {new Column("t", "a", java.sql.Types.INTEGER), new Column("t", "n", java.sql.Types.VARCHAR)});
		// Values are typed by the column: unknown columns take text.
		assertEquals("([a] = 1) AND (([n] LIKE 'x%') OR ([k] > '2'))", b.buildWhereClause(q, cols, true));
		BaseReference f = new BaseReference((Options) null);
		f.copyFrom(Command.parse("SELECT n FROM t WHERE UPPER(n) = 'X' OR LENGTH(n) > 3", SqlContext.getDefault())[0].getStatement());
		assertEquals("((UPPER([n]) = 'X') OR (LENGTH([n]) > 3))", b.buildCondition(f, cols));
		// Of "a, 1" only the column a is written.
		assertEquals("[a]", b.buildGroupByList(q, true));
		// The answer is returned as the text "true", not a boolean.
		assertEquals("true", b.hasSortColumns(q));
		assertEquals("n", b.getLastSortExpression(q));
		SelectNode query = new SelectNode(q);
		// A sort with no direction is written out as ASC.
		assertEquals("[a] DESC, [n] ASC", b.buildOrderByList(query, true));
		assertEquals("", b.getLimitValue(query));
		assertEquals("SELECT [a], UPPER(CONCAT([b], LOWER([c]))), LENGTH([d]), [a] FROM [t]", b.formatSelectSource(new SelectNode(
				Command.parse("SELECT a, UPPER(CONCAT(b, LOWER(c))), LENGTH(d), a FROM t", SqlContext.getDefault())[0].getStatement())));
		// toSql takes its dialect from Settings.current, so MySQL here gives backticks.
		Settings.current.set(SettingKey.Dialect, "MySQL");
		try {
			assertEquals("DELETE FROM `t` WHERE `a` = 1", b.toSql(Command.parse("DELETE FROM t WHERE a = 1", SqlContext.getDefault())[0].getStatement()));
		} finally {
			Settings.current.set(SettingKey.Dialect, null);
		}
		SelectNode update = new SelectNode(Command.parse("UPDATE t SET a = NULL, b = 2, c = ''", SqlContext.getDefault())[0].getStatement());
		// Only a is set to NULL. In the next call only c is set to the empty string.
		assertEquals("a", b.getNullUpdateColumns(update));
		assertEquals("c", b.getEmptyValueColumns(new SelectNode(Command.parse("UPDATE t SET b = 2, c = ''", SqlContext.getDefault())[0].getStatement())));
		IndexColumnList keys = new IndexColumnList();
		// joinColumnNames uses the first name given and joinEscapedColumns the third. Brackets
		// double a "]" inside a name, so id]x becomes [id]]x].
		keys.add(new IndexColumn("Id", "ID", "id]x"));
		keys.add(new IndexColumn("Code", "CODE", "code"));
		assertEquals("Id,Code", b.joinColumnNames(keys));
		assertEquals("[id]]x],[code]", b.joinEscapedColumns(keys));
		// The dot inside backticks is part of the name, so only the unquoted dot splits schema
		// from column.
		assertEquals("[s].[a.b]", b.translateName("s.`a.b`"));
	}
}
