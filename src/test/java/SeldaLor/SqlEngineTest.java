/*
 * Runs SQL statements end to end through an ExecModel backed by MemSource, an in-memory DataSource
 * that holds the table rows, records the text of every statement it receives, and itself filters,
 * updates and sums procedure arguments. The run helper binds positional parameters named "1", "2"
 * and so on, creates a Connection and executes it; rows renders the result as pipe-joined text for
 * comparison. Under JUnit's default per-method instance, each test starts from fresh rows. Within
 * one test, though, the received log and any UPDATE carry over between calls, so later assertions
 * depend on earlier ones. Some tests also call rewriters, planners, writers and mappers directly
 * to check what they produce.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlEngineTest {

	/** An in-memory source: it reads one table with its WHERE and runs UPDATE and EXEC; it takes LIKE and functions not. */
	static class MemSource extends SourceContext implements DataSource, Evaluator {
		/**
		 * Tables by name, in insertion order, so getTables lists emp, then dept, then any table a
		 * test adds; adding a name again replaces that table.
		 */
		final Map<String, Table> tables = new LinkedHashMap<>();
		/**
		 * Text of each statement passed to executeQuery, in call order; tests read it to see which
		 * conditions were pushed to the source.
		 */
		final List<String> received = new ArrayList<>();

		MemSource() {
			super(null);
			// Bob and dave have a null bonus, dave's dept 3 has no dept row, and dept 5 (hr) has
			// no employee; the NULL, outer join and aggregate tests rely on these gaps.
			table("emp", new String[] { "id", "name", "dept", "salary", "bonus" }, new int[] { Types.INTEGER, Types.VARCHAR,
					Types.INTEGER, Types.INTEGER, Types.INTEGER },
					new Object[][] { { 1, "alice", 1, 100, 10 }, { 2, "bob", 2, 200, null }, { 3, "carol", 2, 300, 30 },
							{ 4, "dave", 3, 150, null } });
			table("dept", new String[] { "id", "title" }, new int[] { Types.INTEGER, Types.VARCHAR },
					new Object[][] { { 1, "sales" }, { 2, "dev" }, { 5, "hr" } });
		}

		/**
		 * Builds a Table whose columns carry the table name, adds the given rows and stores it
		 * under the name; dateFunctionsAndRelativeRanges calls it to add a table mid-test.
		 */
		void table(String name, String[] cols, int[] types, Object[][] rows) {
			Table t = new Table();
			for (int i = 0; i < cols.length; i++) {
				Column c = new Column(name, cols[i], types[i]);
				// Only the first column, id in both seeded tables, is marked as a key.
				c.setKey(i == 0);
				t.addColumn(c);
			}
			for (Object[] r : rows) {
				t.addRow(r);
			}
			tables.put(name, t);
		}

		/**
		 * The source serves as its own DataSource and Evaluator.
		 */
		@Override
		public DataSource getDataSource() {
			return this;
		}

		@Override
		public Evaluator getEvaluator() {
			return this;
		}

		/**
		 * Whatever the command, it answers Partial and lists LIKE, UPPER and POWER; the first test
		 * shows that conditions using LIKE or UPPER are then left out of the statement sent here.
		 */
		@Override
		public EvalResult evaluate(Command command) {
			return new EvalResult(EvalStatus.Partial, new ArrayList<>(Arrays.asList(Operator.LIKE, "UPPER", "POWER")));
		}

		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		/**
		 * Ignores every filter argument and reports each stored table as a TABLE.
		 */
		@Override
		public TableInfo[] getTables(String path, String catalog, String schema, String[] types) {
			return tables.keySet().stream().map(n -> new TableInfo(null, null, n, "TABLE", null)).toArray(TableInfo[]::new);
		}

		/**
		 * Answers from the stored Table, so a column property a test sets through
		 * tables.get(...).getColumns() is what the planner reads.
		 */
		@Override
		public Column[] getColumns(String catalog, String schema, String table) {
			return tables.get(table).getColumns();
		}

		/**
		 * Every procedure, whatever its name, is reported with the same two INTEGER inputs, a and
		 * b; ExecSP calls with more arguments are checked against this list.
		 */
		@Override
		public ProcedureParam[] getProcedureParameters(String catalog, String schema, String procedure) {
			return new ProcedureParam[] { new ProcedureParam(null, null, procedure, "a", ProcedureParam.INPUT, Types.INTEGER, 10, 10, 0, 1),
					new ProcedureParam(null, null, procedure, "b", ProcedureParam.INPUT, Types.INTEGER, 10, 10, 0, 2) };
		}

		/**
		 * Logs the statement, then executes it against the stored rows as an UPDATE, a procedure
		 * call or a query. The evaluator gets the bound params, so ? placeholders in a pushed
		 * statement resolve here.
		 */
		@Override
		public Table executeQuery(Connection conn, ParamList params, int pageSize) throws Exception {
			BaseElement st = conn.getCommand().getStatement();
			received.add(st.toString());
			ExprEvaluator ev = new ExprEvaluator(new EvalContext(this, params), null);
			// A procedure call has no stored table, so t and cols stay null; only the procedure
			// branch runs without them.
			Table t = tables.get(st.getTableName());
			List<Column> cols = t == null ? null : Arrays.asList(t.getColumns());
			// Each row that meets the criteria gets every SET value written into its array in
			// place, so later SELECTs see the change. A new RowFrame is built for each assignment,
			// so a later SET in the list reads values that earlier ones already wrote.
			if (st instanceof UpdateStatement) {
				int n = 0;
				for (Object[] r : t.getRows()) {
					if (ev.test(st.getCriteria(), new RowFrame(cols, r))) {
						for (CacheEntry c : ((UpdateStatement) st).getSetList()) {
							// For example, SET salary = salary + bonus * 2 on alice (100, 10)
							// stores 100 + 20 = 120.
							r[t.findColumn(((ColumnAssignment) c).getColumnName(), null)] = ev.eval(c.getValueExpression(), new RowFrame(cols, r));
						}
						n++;
					}
				}
				// The result carries only the count of matched rows, which the update test reads
				// through getRowCount.
				return new CountTable(n);
			}
			// Adds up the arguments as integers and returns them as one row in a single column
			// named total; EXEC total 3, 4 gives 3 + 4 = 7.
			if (st instanceof ProcedureCall) {
				Table out = new Table(new Column[] { new Column("", "total", Types.INTEGER) });
				long sum = 0;
				for (TranslatedExpression a : ((ProcedureCall) st).getArguments()) {
					// A null frame is passed because the arguments are constants or bound
					// parameters, not row columns.
					sum += ValueConverter.toInt(ev.eval(a, null), 0);
				}
				out.addRow(new Object[] { sum });
				return out;
			}
			QueryStatement q = (QueryStatement) st;
			Table out = new Table();
			List<TranslatedExpression> items = new ArrayList<>();
			// A star expands to a copy of each stored column, read back by name through a
			// ColumnAssignment. Any other item becomes a VARCHAR column named after the
			// expression, whatever type its value has.
			for (Expression e : q.getSelectList()) {
				if (e instanceof AllColumns) {
					for (Column c : cols) {
						out.addColumn(new Column(c));
						items.add(new ColumnAssignment(c.getName(), c.getName(), null));
					}
				} else {
					out.addColumn(new Column("", e.getName(), Types.VARCHAR));
					items.add(e);
				}
			}
			// This source neither sorts, groups nor limits, so the ORDER BY, GROUP BY and LIMIT
			// results the tests expect come from the engine's own processing.
			for (Object[] r : t.getRows()) {
				RowFrame f = new RowFrame(cols, r);
				if (ev.test(q.getCriteria(), f)) {
					Object[] o = new Object[items.size()];
					for (int i = 0; i < o.length; i++) {
						o[i] = ev.eval(items.get(i), f);
					}
					out.addRow(o);
				}
			}
			return out;
		}
	}

	/**
	 * Field instances, so each test method starts from the seeded rows and an empty received log.
	 */
	private final MemSource source = new MemSource();
	private final ExecModel model = new ExecModel(source);

	/**
	 * Each argument becomes a parameter named by its 1-based position, with its SQL type taken
	 * from the value; the query runs with page size 0.
	 */
	private Table run(String sql, Object... params) throws Exception {
		ParamList p = new ParamList();
		for (int i = 0; i < params.length; i++) {
			p.add(new Param(String.valueOf(i + 1), ValueConverter.sqlTypeOf(params[i]), params[i]));
		}
		Connection conn = model.createCommand(new Command(SqlSource.fromSql(sql), 1));
		return model.executeQuery(conn, p, 0);
	}

	/** The rows as text, "a|b" per row. */
	private static List<String> rows(Table t) throws Exception {
		List<String> out = new ArrayList<>();
		// Reads the table forward with next() until it returns false; null values print as "null".
		while (t.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < t.getColumns().length; i++) {
				sb.append(i > 0 ? "|" : "").append(ValueConverter.toText(t.getValue(i), "null"));
			}
			out.add(sb.toString());
		}
		return out;
	}

	@Test
	void whereTheSourceCannotTakeRunsOnTheClientAndTheRestIsPushedDown() throws Exception {
		// UPPER(name) LIKE 'C%' must stay on the client while dept = ? with 2 is pushed; of dept 2
		// (bob, carol), only carol passes the client check.
		assertEquals(Arrays.asList("carol"), rows(run("SELECT name FROM emp WHERE UPPER(name) LIKE 'C%' AND dept = ?", 2)));
		String sent = source.received.get(0);
		assertTrue(sent.contains("dept") && !sent.contains("LIKE") && !sent.toUpperCase().contains("UPPER"), sent);
		// OR of two conditions is pushed whole, and no rows are lost
		assertEquals(Arrays.asList("alice", "dave"), rows(run("SELECT name FROM emp WHERE dept = 1 OR dept = 3 ORDER BY name")));
	}

	@Test
	void indexOfIsRewrittenAsInstrMinusOneAndCountsFromZero() throws Exception {
		// With INDEXOF as INSTR minus one: 'a' is at 1, giving 0; 'c' is at 4, giving 3; 'z' gives
		// 0 - 1 = -1.
		assertEquals(Arrays.asList("0|3|-1"), rows(run("SELECT INDEXOF('alice', 'a'), indexof('alice', 'c'), INDEXOF('alice', 'z')")));
		// The translator at this index turns IndexOf into a "-" whose left operand is an INSTR
		// call.
		TranslatedExpression x = ExprEvaluator.TRANSLATORS[3].translate(new FunctionExpression("IndexOf", new ExpressionList<>()));
		assertEquals("-", ((OperatorExpression) x).getOperator());
		assertEquals("INSTR", ((FunctionExpression) ((OperatorExpression) x).getLeft()).getName());
	}

	@Test
	void joinsOfTwoTables() throws Exception {
		assertEquals(Arrays.asList("alice|sales", "bob|dev", "carol|dev"),
				rows(run("SELECT e.name, d.title FROM emp e JOIN dept d ON e.dept = d.id ORDER BY e.name")));
		// Dave's dept 3 has no dept row, so the inner join drops him; the LEFT JOIN keeps him with
		// a null title, and IS NULL then leaves only him.
		assertEquals(Arrays.asList("dave|null"), rows(run("SELECT e.name, d.title FROM emp e LEFT JOIN dept d ON e.dept = d.id WHERE d.id IS NULL")));
	}

	@Test
	void aDerivedTableColumnIsFoundByItsPlainName() throws Exception {
		// The outer WHERE names id without the alias x, and it still resolves against the derived
		// table's columns.
		assertEquals(Arrays.asList("3|carol"), rows(run("SELECT * FROM (SELECT id, name FROM emp) x WHERE id = 3")));
	}

	@Test
	void groupByWithCountSumAndHaving() throws Exception {
		// Dept 2 holds bob and carol: count 2, salary 200 + 300 = 500.
		assertEquals(Arrays.asList("1|1|100", "2|2|500", "3|1|150"),
				rows(run("SELECT dept, COUNT(*) AS n, SUM(salary) FROM emp GROUP BY dept ORDER BY dept")));
		// Only dept 2 has more than one row; COUNT(bonus) there skips bob's null and counts
		// carol's 30, giving 1.
		assertEquals(Arrays.asList("2|1"), rows(run("SELECT dept, COUNT(bonus) FROM emp GROUP BY dept HAVING COUNT(*) > 1")));
		// No row has id > 9: COUNT gives 0 and SUM over nothing gives null.
		assertEquals(Arrays.asList("0|null"), rows(run("SELECT COUNT(*), SUM(salary) FROM emp WHERE id > 9")));
	}

	@Test
	void orderByWithLimitAndOffsetAndUnion() throws Exception {
		// By salary descending the order is carol 300, bob 200, dave 150, alice 100; OFFSET 2
		// skips two and LIMIT 2 keeps dave and alice.
		assertEquals(Arrays.asList("dave", "alice"), rows(run("SELECT name FROM emp ORDER BY salary DESC LIMIT 2 OFFSET 2")));
		assertEquals(Arrays.asList("alice", "dev", "hr", "sales"),
				rows(run("SELECT name FROM emp WHERE dept = 1 UNION SELECT title FROM dept UNION SELECT 'dev' ORDER BY 1")));
		// UNION ALL keeps the duplicate: three dept titles plus 'dev' makes 4.
		assertEquals(4, rows(run("SELECT title FROM dept UNION ALL SELECT 'dev'")).size());
	}

	@Test
	void unionColumnCountsAreCheckedByItsProcessorOrFromTheRowsOfAStar() throws Exception {
		InfoException e = assertThrows(InfoException.class, () -> run("SELECT name FROM emp UNION SELECT id, title FROM dept"));
		assertTrue(e.getMessage().contains("equal number of expressions"), e.getMessage());
		// SELECT * FROM dept has two columns, which matches 9, 'x'. The second select yields one
		// 9|x per emp row, and UNION reduces these to one.
		assertEquals(Arrays.asList("1|sales", "2|dev", "5|hr", "9|x"),
				rows(run("SELECT * FROM dept UNION SELECT 9, 'x' FROM emp ORDER BY 1")));
		e = assertThrows(InfoException.class, () -> run("SELECT * FROM dept UNION SELECT id FROM emp"));
		// The star expands to dept's two columns against emp's single id, which the message
		// reports as 2 and 1.
		assertTrue(e.getMessage().contains("(2 and 1)"), e.getMessage());
	}

	@Test
	void functionsInTheSelectListAndInWhere() throws Exception {
		assertEquals(Arrays.asList("CAROL|100|5", "DAVE|50|4"),
				rows(run("SELECT UPPER(name), ROUND(salary / 3, 0), CHAR_LENGTH(name) FROM emp WHERE POWER(id, 2) > 4")));
		// '10' + 5 adds as numbers to 15. SPLIT takes the second piece, b. TIMEFROMPARTS with 5
		// and 3 as its last two arguments prints .005, and LEFT keeps 2 characters.
		assertEquals(Arrays.asList("15|b|09:05:03.005|al"), rows(run("SELECT '10' + 5, SPLIT('a,b', ',', 2), TIMEFROMPARTS(9, 5, 3, 5, 3), LEFT('alice', 2)")));
		assertEquals(Arrays.asList("1|5|2024-01-02 10:11:12|7"), rows(run(
				"SELECT CONTAINS('abc'), CHARACTER_LENGTH('alice'), TIMESTAMP('2024-01-02', '10:11:12'), CAST('7' AS INT)")));
		String now = rows(run("SELECT SYSDATETIME()")).get(0);
		// Only the shape is checked: date, time and three fraction digits.
		assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), now);
	}

	@Test
	void updateWithWhereChangesEachRowThroughTheSource() throws Exception {
		// Dept 2 holds bob and carol, so 2 rows change.
		assertEquals(2, run("UPDATE emp SET salary = 500 WHERE dept = 2").getRowCount());
		assertEquals(Arrays.asList("bob|500", "carol|500"), rows(run("SELECT name, salary FROM emp WHERE salary = 500 ORDER BY name")));
		// one SELECT, then one UPDATE per row matched by all its values (IS NULL for bob's bonus)
		List<String> updates = new ArrayList<>();
		// The received log holds the statements of the whole test so far; only those starting with
		// UPDATE are counted.
		for (String s : source.received) {
			if (s.startsWith("UPDATE")) {
				updates.add(s);
			}
		}
		assertEquals(2, updates.size());
		// The first UPDATE is bob's, and his null bonus must be matched with IS NULL rather than =
		// NULL.
		assertTrue(updates.get(0).contains("IS NULL"), updates.get(0));
		// a SET value computed from the row
		assertEquals(1, run("UPDATE emp SET salary = salary + bonus * 2 WHERE id = 1").getRowCount());
		// Alice had salary 100 and bonus 10: 100 + 10 * 2 = 120.
		assertEquals(Arrays.asList("120"), rows(run("SELECT salary FROM emp WHERE id = 1")));
	}

	@Test
	void otherStatementsGoToTheSourceAndExecSpCallsAProcedureInFrom() throws Exception {
		// EXEC reaches the source as a procedure call, which sums its arguments: 3 + 4 = 7.
		assertEquals(Arrays.asList("7"), rows(run("EXEC total 3, 4")));
		assertEquals(Arrays.asList("7"), rows(run("SELECT total FROM ExecSP('total', 3, 4) WHERE total > 5")));
		// The procedure's arguments are sent as parameters, not as literals.
		assertEquals("CALL [total](?, ?)", lastSent());
		// The sum 7 fails total > 7, so the WHERE applied to the procedure's result leaves no
		// rows.
		assertEquals(0, rows(run("SELECT * FROM ExecSP('total', 3, 4) WHERE total > 7")).size());
		// Three arguments exceed the two inputs the source reports for any procedure; the
		// assertion matches the engine's exact message.
		assertTrue(assertThrows(InfoException.class, () -> run("SELECT * FROM ExecSP('total', 1, 2, 3)")).getMessage()
				.contains("total should have no more than 3 parameters"));
		assertThrows(InfoException.class, () -> run("SELECT * FROM ExecSP('')"));
		assertThrows(InfoException.class, () -> run("SELECT * FROM Nope(1)"));
	}

	@Test
	void nullsAndConversions() throws Exception {
		// = NULL is never true, so no row matches, even those whose bonus is null.
		assertEquals(0, rows(run("SELECT id FROM emp WHERE bonus = NULL")).size());
		assertEquals(Arrays.asList("2", "4"), rows(run("SELECT id FROM emp WHERE bonus IS NULL ORDER BY id")));
		// Alice's 10 makes NOT IN false, and a null bonus makes it unknown, so bob and dave drop
		// out too; only carol's 30 passes.
		assertEquals(Arrays.asList("3"), rows(run("SELECT id FROM emp WHERE 10 NOT IN (bonus, 99)")));
		// '250' compares as a number, so only carol's 300 is greater.
		assertEquals(Arrays.asList("3"), rows(run("SELECT id FROM emp WHERE salary > '250'")));
		// Bob and carol both have dept 2 and salary >= 200; DISTINCT leaves one row.
		assertEquals(Arrays.asList("2"), rows(run("SELECT DISTINCT dept FROM emp WHERE salary >= 200")));
		// a boolean compares with a number as 1 or 0
		assertEquals(Arrays.asList("3"), rows(run("SELECT id FROM emp WHERE (salary > 250) = 1")));
		// a WHERE that is a plain value holds where the value is true (not 0 and not NULL)
		assertEquals(Arrays.asList("1", "3"), rows(run("SELECT id FROM emp WHERE bonus ORDER BY id")));
	}

	@Test
	void unknownColumnsAndWrongArgumentCountsGiveTheEnginesError() throws Exception {
		InfoException e = assertThrows(InfoException.class, () -> run("SELECT nope FROM emp"));
		// The full message text is checked, so any change to its wording breaks this test.
		assertEquals("Unknown column 'nope'.", e.getMessage());
		assertThrows(InfoException.class, () -> run("SELECT e.name FROM emp e JOIN dept d ON e.dept = d.nope"));
		e = assertThrows(InfoException.class, () -> run("SELECT SPLIT(name, ',') FROM emp"));
		// SPLIT is checked to take three arguments, and two were given here.
		assertTrue(e.getMessage().contains("SPLIT takes 3 argument(s), but 2 were given"), e.getMessage());
		assertThrows(InfoException.class, () -> run("SELECT name FROM emp UNION SELECT id, title FROM dept"));
	}

	@Test
	void eachModelKeepsItsOwnPageSize() throws Exception {
		MemSource s = new MemSource();
		// The cache size set on the source becomes this model's page size, while the shared
		// default stays -1.
		s.setProperty("SQLEngineCacheSize", "50");
		assertEquals(50, new ExecModel(s).getPolicy().getPageSize());
		assertEquals(-1, Policy.DEFAULT.getPageSize());
		s.setProperty("PageSizeValueSource", "Fixed");
		// With this value source set, building a model throws.
		assertThrows(RuntimeException.class, () -> new ExecModel(s));
	}

	/** The last statement the source received. */
	private String lastSent() {
		// Fails if nothing has been received yet.
		return source.received.get(source.received.size() - 1);
	}

	@Test
	void thePushdownSplitFollowsTheColumnsAndTheFullClientFilter() throws Exception {
		// f = a AND f = b: the source gets one side, the client checks both
		assertEquals(0, rows(run("SELECT id FROM emp WHERE dept = 2 AND dept = 3")).size());
		assertTrue(lastSent().contains("2") && !lastSent().contains("3"), lastSent());
		// a column the source cannot filter on stays on the client; an OR that loses a side is not pushed
		source.tables.get("emp").getColumns()[4].setProperty("Filterable", "false");
		assertEquals(Arrays.asList("1"), rows(run("SELECT id FROM emp WHERE bonus = 10 AND dept = 1")));
		assertTrue(!lastSent().contains("bonus") && lastSent().contains("dept"), lastSent());
		// The bonus side of the OR cannot be pushed, so the whole OR stays on the client and the
		// source gets no WHERE. Carol matches bonus 30 and alice matches dept 1.
		assertEquals(Arrays.asList("1", "3"), rows(run("SELECT id FROM emp WHERE bonus = 30 OR dept = 1 ORDER BY id")));
		assertFalse(lastSent().contains("WHERE"), lastSent());
		// FullClientFilter = true (a pseudo column) keeps every condition on the client
		assertEquals(Arrays.asList("bob"), rows(run("SELECT name FROM emp WHERE id = 2 AND FullClientFilter = 'true'")));
		assertFalse(lastSent().contains("WHERE"), lastSent());
		// one analyzer over two queries: the second is split again
		FullClientFilter f = new FullClientFilter();
		f.plan((QueryStatement) SqlSource.fromSql("SELECT id FROM emp WHERE id = 2 AND FullClientFilter = 'true'").getBaseElement(), source, null);
		// The same analyzer splits this query afresh: its earlier FullClientFilter query does not
		// stop id = 2 from becoming one source filter.
		assertEquals(1, f.plan((QueryStatement) SqlSource.fromSql("SELECT id FROM emp WHERE id = 2").getBaseElement(), source, null)
				.getSourceFilters().size());
		// the system tables take no filters; the configured flag holds for tables without a join
		assertTrue(new FullClientFilter().plan((QueryStatement) SqlSource.fromSql("SELECT * FROM Lists WHERE id = 2").getBaseElement(),
				source, null).getSourceFilters().isEmpty());
		// With the flag set on the source, a single-table query sends no WHERE; dept 2 and salary
		// > 250 are both checked on the client and leave carol.
		source.setProperty("fullclientfilter", "true");
		assertEquals(Arrays.asList("3"), rows(run("SELECT id FROM emp WHERE dept = 2 AND salary > 250")));
		assertFalse(lastSent().contains("WHERE"), lastSent());
	}

	@Test
	void castConvertsAndChecksItsTarget() throws Exception {
		// 12.345 rounds to 12.35 at scale 2; 3.9 and -7.8 drop their fractions to 3 and -7. The
		// date and time casts each keep their own part, and 32 hex digits gain the dashes of a
		// UUID.
		assertEquals(Arrays.asList("12.35|3|-7|2024-01-02|10:11:12|12345678-1234-1234-1234-123456789012"), rows(run(
				"SELECT CAST('12.345' AS DECIMAL(5, 2)), CAST(3.9 AS INT), CAST('-7.8' AS BIGINT), CAST('2024-01-02 10:11:12' AS DATE),"
						+ " CAST('2024-01-02 10:11:12' AS TIME), CAST('12345678123412341234123456789012' AS UUID)")));
		Table t = run("SELECT CAST(salary AS DECIMAL(8, 2)) FROM emp WHERE id = 1");
		// The result column carries the cast's type and precision, not emp's INTEGER.
		assertEquals(Types.DECIMAL, t.getColumns()[0].getDataType());
		assertEquals(8, t.getColumns()[0].getPrecision());
		// 123.4 needs three integer digits, more than DECIMAL(2) allows.
		assertTrue(assertThrows(InfoException.class, () -> run("SELECT CAST('123.4' AS DECIMAL(2))")).getMessage().contains("precision"));
		assertTrue(assertThrows(InfoException.class, () -> run("SELECT CAST(1 AS VARBINARY)")).getMessage().contains("not supported"));
		assertTrue(assertThrows(InfoException.class, () -> run("SELECT CAST('x' AS INT)")).getMessage().contains("INTEGER"));
	}

	@Test
	void dateFunctionsAndRelativeRanges() throws Exception {
		// The minute of 10:11:12 is 11. 2024 is a leap year, so its February 29 is a date and
		// 2023's is not, while NULL also gives 0. With pattern dd/MM/yyyy, 05/03/2024 reads as
		// March 5.
		assertEquals(Arrays.asList("11|1|0|0|2024-03-05"), rows(run("SELECT MINUTE('2024-01-02 10:11:12'), ISDATE('2024-02-29'),"
				+ " ISDATE('2023-02-29'), ISDATE(NULL), STRTODATE('05/03/2024', 'dd/MM/yyyy')")));
		assertThrows(InfoException.class, () -> run("SELECT STRTODATE('x', 'dd/MM/yyyy')"));
		// Rows are placed relative to the current year, so the ranges below hold whatever year the
		// test runs in.
		int year = java.time.LocalDate.now().getYear();
		source.table("ev", new String[] { "id", "at" }, new int[] { Types.INTEGER, Types.TIMESTAMP }, new Object[][] {
				{ 1, java.sql.Timestamp.valueOf(year + "-06-01 00:00:00") }, { 2, java.sql.Timestamp.valueOf((year + 1) + "-01-01 00:00:00") },
				{ 3, java.sql.Timestamp.valueOf((year + 2) + "-12-31 23:00:00") }, { 4, java.sql.Timestamp.valueOf((year + 3) + "-01-01 00:00:00") } });
		// NEXT_YEAR is sent as a range from next year's January 1 up to the following January 1,
		// which only row 2 falls in.
		assertEquals(Arrays.asList("2"), rows(run("SELECT id FROM ev WHERE at = NEXT_YEAR()")));
		assertTrue(lastSent().contains((year + 1) + "-01-01 00:00:00") && lastSent().contains((year + 2) + "-01-01"), lastSent());
		// a join rewritten into a new statement keeps its expanded range
		assertEquals(Arrays.asList("2"), rows(run("SELECT ev.id FROM ev JOIN emp ON ev.id = emp.id WHERE ev.at = NEXT_YEAR()")));
		// Row 3 at the end of year + 2 lies inside the two-year range, and row 4 at the start of
		// year + 3 lies outside it; the <> query returns the complement.
		assertEquals(Arrays.asList("2", "3"), rows(run("SELECT id FROM ev WHERE at = NEXT_N_YEARS(2) ORDER BY id")));
		assertEquals(Arrays.asList("1", "4"), rows(run("SELECT id FROM ev WHERE at <> NEXT_N_YEARS(2) ORDER BY id")));
		Calendar c = new Calendar();
		// Moves the calendar forward by 7 minus its day of week; the test expects the sent
		// statement to contain that date at midnight as the start of next week.
		c.addDays(7 - c.getDayOfWeek());
		String start = String.format("%04d-%02d-%02d 00:00:00", c.getYear(), c.getMonth(), c.getDay());
		run("SELECT id FROM ev WHERE at = NEXT_N_WEEKS(1)");
		assertTrue(lastSent().contains(start), lastSent());
	}

	@Test
	void resultsAreWrittenAsJsonpThroughTheColumnResultSet() throws Exception {
		Table t = run("SELECT id, name, bonus FROM emp WHERE id < 3 ORDER BY id");
		Column[] cols = t.getColumns();
		ColumnResultSet rs = new ColumnResultSet(model.createCommand(new Command(SqlSource.fromSql("SELECT 1"), 1)), t);
		// Column lookup by name ignores case, and an unknown name gives -1.
		assertEquals(1, rs.findColumn("NAME"));
		assertEquals(-1, rs.findColumn("nope"));
		JsonpResultWriter w = new JsonpResultWriter();
		ColumnMetadata meta = ColumnMetadata.of(cols);
		meta.put("*", new ColumnMetadata.Entry(null, null));
		w.setMetadata(meta);
		// Only the selected columns are written, in the order selected; extra is not a result
		// column and is filled on each row.
		w.select("name");
		w.select("extra");
		RequestContext ctx = new RequestContext();
		// The callback name contains markup characters, which the expected body shows removed,
		// leaving cbscript.
		ctx.options.callbackName = "cb</script>";
		w.writeStart(ctx);
		while (rs.next()) {
			ParamSet row = rs.getRowSet();
			row.setValue("extra", "say \"hi\"");
			w.writeRecords(ctx, row);
		}
		w.writeEnd(ctx);
		// The quotes inside the value are escaped with backslashes. Name keeps its column type
		// varchar, while extra, which has no column of its own, is written as string.
		assertEquals("cbscript({\"data\":[[\"alice\",\"say \\\"hi\\\"\"],[\"bob\",\"say \\\"hi\\\"\"]],"
				+ "\"columnnames\":[\"name\",\"extra\"],\"columntypes\":[\"varchar\",\"string\"]})", ctx.getResponse().getBody());
		assertEquals("true", ctx.getResponse().getHeader("jsonp"));
		// The result set can move back to the first row, where id is "1"; row 9 does not exist
		// among the two rows.
		assertTrue(rs.moveTo(0));
		assertEquals("1", rs.getString(0));
		assertFalse(rs.moveTo(9));
		rs.dispose();
		// dates are written in the column's format and zone; other values are refused
		ValueCast cast = new DateValueCast();
		java.sql.Date d = new java.sql.Date(java.sql.Timestamp.valueOf("2024-01-02 23:30:00").getTime());
		// With no format or zone, a date is written as year-month-day.
		assertEquals("2024-01-02", cast.cast(d, new ColumnFormat(null, null)));
		// The expected text converts 23:30 in the system zone to Tokyo time with java.time, the
		// same conversion the cast must make.
		String utc = java.time.LocalDateTime.of(2024, 1, 2, 23, 30).atZone(java.time.ZoneId.systemDefault())
				.withZoneSameInstant(java.time.ZoneId.of("Asia/Tokyo")).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
		assertEquals(utc, cast.cast(new Calendar(2024, 1, 2, 23, 30, 0), new ColumnFormat("dd.MM.yyyy HH:mm", "Asia/Tokyo")));
		assertThrows(InfoException.class, () -> cast.cast("x", new ColumnFormat(null, null)));
	}

	@Test
	void columnMapperFlattensRepeatedGroupsAsACrossProduct() throws Exception {
		ColumnMapper m = new ColumnMapper();
		m.pushNode("order");
		m.mapColumn("id", "7");
		// Two item values and two tag values under one order; each group is closed before the next
		// one opens.
		for (String[] e : new String[][] { { "item", "sku", "a" }, { "item", "sku", "b" }, { "tag", "tag", "x" }, { "tag", "tag", "y" } }) {
			m.pushNode(e[0]);
			m.mapColumn(e[1], e[2]);
			m.closeNode(e[0]);
		}
		m.closeNode("order");
		List<String> out = new ArrayList<>();
		while (m.hasRows()) {
			out.add(m.nextRow().toString());
		}
		// 2 items × 2 tags gives 4 rows, each with the order id 7; the item value changes first,
		// then the tag.
		assertEquals(Arrays.asList("[7, a, x]", "[7, b, x]", "[7, a, y]", "[7, b, y]"), out);
		// with parent headers, same-named leaves get their own lower-cased columns
		ColumnMapper p = new ColumnMapper();
		p.setHeaderMode(1);
		p.pushNode("Order");
		p.pushNode("Item");
		p.mapColumn("Order/Item/Name", "a");
		p.closeNode("Item");
		p.pushNode("Customer");
		p.mapColumn("Order/Customer/Name", "c");
		p.closeCurrentNode();
		p.closeNode("Order");
		// The two Name leaves, under Item and Customer, stay separate columns in one row.
		assertEquals("[a, c]", p.nextRow().toString());
		// In this header mode the key is the parent name, lower-cased, then the leaf:
		// customer.name at index 1.
		assertEquals(Integer.valueOf(1), p.getColumnIndex().get("customer.name"));
	}

	private static BaseReference select(String sql) throws Exception {
		// Parses with the MySQL parser plugin and wraps the first statement, which must be a
		// query.
		return BaseReference.of((QueryStatement) Command.parse(sql, MySqlParserPlugin.getInstance())[0].getStatement());
	}

	@Test
	void groupedSelectsRunAsAGroupingInnerQueryAndAReducingOuterOne() throws Exception {
		BaseReference q = select("SELECT dept, COUNT(*) AS n FROM emp GROUP BY dept HAVING COUNT(*) > 1 ORDER BY n DESC");
		// The grouped select becomes a DerivedSelect whose first table is a derived inner query;
		// its text must contain the inner COUNT(*) and a SUM over it.
		QueryStatement r = new AggregateRewriter(new ParsedQuery(q)).rewrite(q);
		assertTrue(r instanceof DerivedSelect && r.getTables().get(0).isDerived(), r.toString());
		assertTrue(r.toString().contains("SUM(") && r.toString().contains("COUNT(*)"), r.toString());
		// Only dept 2 has more than one row, so HAVING leaves 2|2 whether or not the query is
		// split.
		assertEquals(Arrays.asList("2|2"), rows(run("SELECT dept, COUNT(*) AS n FROM emp GROUP BY dept HAVING COUNT(*) > 1 ORDER BY n DESC")));
		// id > 1 drops alice. Dept 3 gives min and sum 150, and dept 2 gives min 200 and sum 500;
		// ordered by m, 150 comes first.
		assertEquals(Arrays.asList("3|150|150", "2|200|500"),
				rows(run("SELECT dept, MIN(salary) m, SUM(salary) FROM emp WHERE id > 1 GROUP BY dept ORDER BY m LIMIT 2")));
		// AVG has no reducer, a column read by ORDER BY must be in the select list: the select is not split
		BaseReference avg = select("SELECT dept, AVG(salary) FROM emp GROUP BY dept");
		assertFalse(new AggregateRewriter(new ParsedQuery(avg)).rewrite(avg) instanceof DerivedSelect);
		BaseReference order = select("SELECT dept, COUNT(*) FROM emp GROUP BY dept ORDER BY salary");
		assertFalse(new AggregateRewriter(new ParsedQuery(order)).rewrite(order) instanceof DerivedSelect);
		// Unsplit AVG still works: dept 2 averages (200 + 300) / 2 = 250.
		assertEquals(Arrays.asList("1|100", "2|250", "3|150"), rows(run("SELECT dept, AVG(salary) FROM emp GROUP BY dept ORDER BY 1")));
	}

	@Test
	void distinctAggregatesTakeEachNonNullValueOnceAndAreNotSplit() throws Exception {
		// dept > 1 splits alice (dept 1) from bob, carol and dave (2, 2, 3).
		Table t = run("SELECT dept > 1 AS g, COUNT(DISTINCT dept), SUM(DISTINCT dept), COUNT(dept), COUNT(DISTINCT bonus) FROM emp GROUP BY dept > 1 ORDER BY 1");
		// The column label is the aggregate as written, DISTINCT included.
		assertEquals("COUNT(DISTINCT dept)", t.getColumns()[1].getLabel());
		// In the true group, the distinct depts 2 and 3 give count 2 and sum 5, while the plain
		// count is 3. Of the bonuses 30, null and null, only 30 counts.
		assertEquals(Arrays.asList("false|1|1|1|1", "true|2|5|3|1"), rows(t));
		BaseReference q = select("SELECT dept, COUNT(DISTINCT bonus) FROM emp GROUP BY dept");
		assertFalse(new AggregateRewriter(new ParsedQuery(q)).rewrite(q) instanceof DerivedSelect);
		// Dept 3's only bonus is null: COUNT(DISTINCT) gives 0 and SUM(DISTINCT) gives null.
		assertEquals(Arrays.asList("1|1|10", "2|1|30", "3|0|null"),
				rows(run("SELECT dept, COUNT(DISTINCT bonus), SUM(DISTINCT bonus) FROM emp GROUP BY dept ORDER BY dept")));
	}

	@Test
	void onConditionsOfInnerJoinsThatReadOneTableMoveToWhere() throws Exception {
		assertEquals(Arrays.asList("bob", "carol"), rows(run("SELECT e.name FROM emp e JOIN dept ON e.dept = dept.id AND dept.title = 'dev' ORDER BY e.name")));
		// The title condition reached the source together with the dept table.
		assertTrue(source.received.stream().anyMatch(x -> x.contains("[dept]") && x.contains("'dev'")), source.received.toString());
		BaseReference q = select("SELECT e.name FROM emp e JOIN dept d ON e.dept = d.id AND d.title = 'dev'");
		QueryStatement r = new JoinRewriter(new QueryBlock(q)).rewrite(q);
		// Only the condition that reads d alone moves to WHERE; the join keeps e.dept = d.id, and
		// both tables remain.
		assertEquals("[d].[title] = 'dev'", r.getCriteria().toString());
		assertEquals(2, r.getTables().size());
		// an outer join keeps its ON condition whole
		source.received.clear();
		// Alice's sales row fails the ON condition, so the LEFT JOIN keeps her with a null title
		// instead of dropping her.
		assertEquals(Arrays.asList("alice|null", "bob|dev", "carol|dev", "dave|null"),
				rows(run("SELECT e.name, d.title FROM emp e LEFT JOIN dept d ON e.dept = d.id AND d.title = 'dev' ORDER BY e.name")));
		// The log is cleared first, so this checks that no statement of the outer join carried
		// 'dev' to the source.
		assertFalse(source.received.stream().anyMatch(x -> x.contains("'dev'")), source.received.toString());
	}

	@Test
	void columnsAreResolvedAgainstTheTablesOfTheFromClause() throws Exception {
		InfoException e = assertThrows(InfoException.class, () -> run("SELECT id FROM emp e JOIN dept d ON e.dept = d.id"));
		// id exists in both emp and dept, so an unqualified id cannot be resolved.
		assertEquals("Column 'id' is ambiguous.", e.getMessage());
		Table t = run("SELECT * FROM emp e JOIN dept d ON e.dept = d.id ORDER BY 2 DESC");
		// The star gives emp's five columns plus dept's two.
		assertEquals(7, t.getColumns().length);
		// dept is only a column of emp, so it resolves there without a qualifier.
		assertEquals(Arrays.asList("carol", "bob", "alice"), rows(run("SELECT name FROM emp e JOIN dept d ON dept = d.id ORDER BY 1 DESC")));
		// ORDER BY 3 refers to a position the one-column select list lacks.
		e = assertThrows(InfoException.class, () -> run("SELECT name FROM emp ORDER BY 3"));
		assertTrue(e.getMessage().contains("position 3"), e.getMessage());
		BaseReference q = select("SELECT name, title FROM emp e JOIN dept d ON dept = d.id WHERE salary > 1");
		// After qualifying, every column reference carries the alias of the table that owns it.
		new ColumnQualifier(null, new ArrayList<>()).rewrite(q, new Catalog(source));
		assertEquals("[[e].[name], [d].[title]] | [e].[dept] = [d].[id] | [e].[salary] > 1", q.getSelectList() + " | "
				+ q.getTables().get(1).getJoinCondition() + " | " + q.getCriteria());
	}

	/** A plan node: children by identity, equivalence by name and elements, flags from the parent chain, a set result wins. */
	@Test
	void queryNodeTreeAndEquivalence() throws Exception {
		// A minimal node: the methods under test come from AbstractQueryNode, and the rest only
		// return fixed values.
		class N extends AbstractQueryNode {
			final List<NodeElement> elements;
			N(String name, QueryNode parent, List<NodeElement> elements) { super(name, parent); this.elements = elements; }
			public void replaceElement(NodeElement o, NodeElement n) { elements.set(elements.indexOf(o), n); }
			public List<NodeElement> getElements() { return elements; }
			public boolean isResolved() { return true; }
			public String getAlias() { return null; }
			public void bind(QueryContext c) {}
			public ResultData execute(ExecutionContext c) { return null; }
			public QueryNode[] getSources() { return new QueryNode[0]; }
			public int getKind() { return 0; }
			public int getDepth() { return 0; }
			public boolean isOrdered() { return getParent() == null || super.isOrdered(); }
			protected ResultData createResult(ExecutionContext c) { return null; }
			protected Column createColumn(int index, int kind) { return createColumn(index); }
		}
		// a matches any element except b, and b matches nothing; equivalence checks go through
		// these answers.
		NodeElement b = (o, c) -> false, a = (o, c) -> o != b;
		N root = new N("Root", null, null), child = new N("t", root, new ArrayList<>(List.of(a)));
		// Equal strings that are separate objects, so a child is found only by identity.
		String s1 = new String("x"), s2 = new String("x");
		root.addChild(s1);
		assertTrue(root.hasChild(s1) && !root.hasChild(s2) && !root.hasChild(null) && root.hasAnyChild(List.of(s2, s1)));
		// The root has no parent, so it is ordered, and the child takes its ordering from it.
		assertTrue(child.isOrdered() && !child.isCached());
		// Names match regardless of case (t and T), and element a matches a; a different name,
		// element b or null elements each fail.
		assertTrue(child.isEquivalent(new N("T", null, List.of(a)), null));
		assertFalse(child.isEquivalent(new N("T", null, List.of(b)), null) || child.isEquivalent(new N("u", null, List.of(a)), null)
				|| child.isEquivalent(new N("t", null, null), null));
		assertNull(child.resolveResult(null));
		// The column takes the index passed in and the node's name.
		Column c = child.getColumn(3, 1);
		assertEquals("3 t", c.getOrdinal() + " " + c.getName());
	}

	/** Condition groups in three-valued logic: AND of alternatives pairwise, OR merged; unknown stays unknown. */
	@Test
	void expressionGroupsAndOr() throws Exception {
		TermSource t = () -> "t";
		// x has an unknown truth value (null) and f is false, under the same term source.
		ExpressionGroup x = new ExpressionGroup(false, "a = 1", null, t), f = new ExpressionGroup(false, "b = 1", false, t);
		ExpressionGroup or = x.union(f), and = x.intersect(f, new ResolveContext());
		or.merge();
		and.merge();
		// Unknown OR false stays unknown, while unknown AND false is false, and the AND joins both
		// expressions in parentheses.
		assertFalse(or.isTrue() || or.isFalse());
		assertTrue(and.isFalse());
		assertEquals("(a = 1) AND (b = 1)", and.getAlternatives().get(0).getExpression());
		// A group under a different term source stays a separate alternative, so the union holds
		// 2.
		ExpressionGroup two = x.union(new ExpressionGroup(false, "c = 1", true, () -> "u"));
		assertEquals(2, two.getAlternatives().size());
		assertEquals(2, two.intersect(f, new ResolveContext()).getAlternatives().size());
		// Collapsing leaves one alternative that is neither true nor false.
		ExpressionGroup one = two.collapse(new ResolveContext());
		one.merge();
		assertFalse(one.hasMultiple() || one.isTrue() || one.isFalse());
	}

	@Test
	void formulaConverterTakesTheParsersCaseAndArithmetic() throws Exception {
		QueryStatement q = (QueryStatement) SqlSource.fromSql("SELECT CASE WHEN Qty > 10 THEN Qty - 1 ELSE MOD(Qty, 3) END FROM t").getBaseElement();
		TranslatedExpression e = q.getSelectList().get(0);
		// The select item may be wrapped in an ExpressionEntry; the converter is given the bare
		// expression.
		e = e instanceof ExpressionEntry ? ((ExpressionEntry) e).getExpression() : e;
		CaseNode node = (CaseNode) FormulaConverter.instance.convert(e);
		// The THEN branch Qty - 1 becomes a node named "-", and the ELSE branch MOD becomes a
		// ModNode.
		assertEquals("-", node.getWhens().get(0).getThen().getName());
		assertTrue(node.getAlternative().getThen() instanceof ModNode);
		// A FALSE predicate becomes a FALSE constant; an expression with no node kind is refused.
		ConstantNode f = (ConstantNode) FormulaConverter.instance.convert(new Comparison(null, Operator.FALSE, null));
		// A FALSE comparison becomes a constant that reads as false even when given true as its
		// argument.
		assertFalse(f.getValue().asBoolean(true));
		assertThrows(Exception.class, () -> FormulaConverter.instance.convert(new StarExpression()));
	}
}
