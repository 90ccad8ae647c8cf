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
		final Map<String, Table> tables = new LinkedHashMap<>();
		final List<String> received = new ArrayList<>();

		MemSource() {
			super(null);
			table("emp", new String[] { "id", "name", "dept", "salary", "bonus" }, new int[] { Types.INTEGER, Types.VARCHAR,
					Types.INTEGER, Types.INTEGER, Types.INTEGER },
					new Object[][] { { 1, "alice", 1, 100, 10 }, { 2, "bob", 2, 200, null }, { 3, "carol", 2, 300, 30 },
							{ 4, "dave", 3, 150, null } });
			table("dept", new String[] { "id", "title" }, new int[] { Types.INTEGER, Types.VARCHAR },
					new Object[][] { { 1, "sales" }, { 2, "dev" }, { 5, "hr" } });
		}

		void table(String name, String[] cols, int[] types, Object[][] rows) {
			Table t = new Table();
			for (int i = 0; i < cols.length; i++) {
				Column c = new Column(name, cols[i], types[i]);
				c.setKey(i == 0);
				t.addColumn(c);
			}
			for (Object[] r : rows) {
				t.addRow(r);
			}
			tables.put(name, t);
		}

		@Override
		public DataSource getDataSource() {
			return this;
		}

		@Override
		public Evaluator getEvaluator() {
			return this;
		}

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

		@Override
		public TableInfo[] getTables(String path, String catalog, String schema, String[] types) {
			return tables.keySet().stream().map(n -> new TableInfo(null, null, n, "TABLE", null)).toArray(TableInfo[]::new);
		}

		@Override
		public Column[] getColumns(String catalog, String schema, String table) {
			return tables.get(table).getColumns();
		}

		@Override
		public Table executeQuery(Connection conn, ParamList params, int pageSize) throws Exception {
			BaseElement st = conn.getCommand().getStatement();
			received.add(st.toString());
			ExprEvaluator ev = new ExprEvaluator(new EvalContext(this, params), null);
			Table t = tables.get(st.getTableName());
			List<Column> cols = t == null ? null : Arrays.asList(t.getColumns());
			if (st instanceof UpdateStatement) {
				int n = 0;
				for (Object[] r : t.getRows()) {
					if (ev.test(st.getCriteria(), new RowFrame(cols, r))) {
						for (CacheEntry c : ((UpdateStatement) st).getSetList()) {
							r[t.findColumn(((ColumnAssignment) c).getColumnName(), null)] = ev.eval(c.getValueExpression(), new RowFrame(cols, r));
						}
						n++;
					}
				}
				return new CountTable(n);
			}
			if (st instanceof ExecStatement) {
				Table out = new Table(new Column[] { new Column("", "total", Types.INTEGER) });
				long sum = 0;
				for (TranslatedExpression a : ((ExecStatement) st).getArguments()) {
					sum += ValueConverter.toInt(ev.eval(a, null), 0);
				}
				out.addRow(new Object[] { sum });
				return out;
			}
			QueryStatement q = (QueryStatement) st;
			Table out = new Table();
			List<TranslatedExpression> items = new ArrayList<>();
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

	private final MemSource source = new MemSource();
	private final ExecModel model = new ExecModel(source);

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
		assertEquals(Arrays.asList("carol"), rows(run("SELECT name FROM emp WHERE UPPER(name) LIKE 'C%' AND dept = ?", 2)));
		String sent = source.received.get(0);
		assertTrue(sent.contains("dept") && !sent.contains("LIKE") && !sent.toUpperCase().contains("UPPER"), sent);
		// OR of two conditions is pushed whole, and no rows are lost
		assertEquals(Arrays.asList("alice", "dave"), rows(run("SELECT name FROM emp WHERE dept = 1 OR dept = 3 ORDER BY name")));
	}

	@Test
	void joinsOfTwoTables() throws Exception {
		assertEquals(Arrays.asList("alice|sales", "bob|dev", "carol|dev"),
				rows(run("SELECT e.name, d.title FROM emp e JOIN dept d ON e.dept = d.id ORDER BY e.name")));
		assertEquals(Arrays.asList("dave|null"), rows(run("SELECT e.name, d.title FROM emp e LEFT JOIN dept d ON e.dept = d.id WHERE d.id IS NULL")));
	}

	@Test
	void groupByWithCountSumAndHaving() throws Exception {
		assertEquals(Arrays.asList("1|1|100", "2|2|500", "3|1|150"),
				rows(run("SELECT dept, COUNT(*) AS n, SUM(salary) FROM emp GROUP BY dept ORDER BY dept")));
		assertEquals(Arrays.asList("2|1"), rows(run("SELECT dept, COUNT(bonus) FROM emp GROUP BY dept HAVING COUNT(*) > 1")));
		assertEquals(Arrays.asList("0|null"), rows(run("SELECT COUNT(*), SUM(salary) FROM emp WHERE id > 9")));
	}

	@Test
	void orderByWithLimitAndOffsetAndUnion() throws Exception {
		assertEquals(Arrays.asList("dave", "alice"), rows(run("SELECT name FROM emp ORDER BY salary DESC LIMIT 2 OFFSET 2")));
		assertEquals(Arrays.asList("alice", "dev", "hr", "sales"),
				rows(run("SELECT name FROM emp WHERE dept = 1 UNION SELECT title FROM dept UNION SELECT 'dev' ORDER BY 1")));
		assertEquals(4, rows(run("SELECT title FROM dept UNION ALL SELECT 'dev'")).size());
	}

	@Test
	void functionsInTheSelectListAndInWhere() throws Exception {
		assertEquals(Arrays.asList("CAROL|100|5", "DAVE|50|4"),
				rows(run("SELECT UPPER(name), ROUND(salary / 3, 0), CHAR_LENGTH(name) FROM emp WHERE POWER(id, 2) > 4")));
		assertEquals(Arrays.asList("15|b|09:05:03.005"), rows(run("SELECT '10' + 5, SPLIT('a,b', ',', 2), TIMEFROMPARTS(9, 5, 3, 5, 3)")));
		assertEquals(Arrays.asList("1|5|2024-01-02 10:11:12|7"), rows(run(
				"SELECT CONTAINS('abc'), CHARACTER_LENGTH('alice'), TIMESTAMP('2024-01-02', '10:11:12'), CAST('7' AS INT)")));
	}

	@Test
	void updateWithWhereChangesEachRowThroughTheSource() throws Exception {
		assertEquals(2, run("UPDATE emp SET salary = 500 WHERE dept = 2").getRowCount());
		assertEquals(Arrays.asList("bob|500", "carol|500"), rows(run("SELECT name, salary FROM emp WHERE salary = 500 ORDER BY name")));
		// one SELECT, then one UPDATE per row matched by all its values (IS NULL for bob's bonus)
		List<String> updates = new ArrayList<>();
		for (String s : source.received) {
			if (s.startsWith("UPDATE")) {
				updates.add(s);
			}
		}
		assertEquals(2, updates.size());
		assertTrue(updates.get(0).contains("IS NULL"), updates.get(0));
	}

	@Test
	void otherStatementsGoToTheSource() throws Exception {
		assertEquals(Arrays.asList("7"), rows(run("EXEC total 3, 4")));
	}

	@Test
	void nullsAndConversions() throws Exception {
		assertEquals(0, rows(run("SELECT id FROM emp WHERE bonus = NULL")).size());
		assertEquals(Arrays.asList("2", "4"), rows(run("SELECT id FROM emp WHERE bonus IS NULL ORDER BY id")));
		assertEquals(Arrays.asList("3"), rows(run("SELECT id FROM emp WHERE 10 NOT IN (bonus, 99)")));
		assertEquals(Arrays.asList("3"), rows(run("SELECT id FROM emp WHERE salary > '250'")));
		assertEquals(Arrays.asList("2"), rows(run("SELECT DISTINCT dept FROM emp WHERE salary >= 200")));
	}

	@Test
	void unknownColumnsAndWrongArgumentCountsGiveTheEnginesError() throws Exception {
		InfoException e = assertThrows(InfoException.class, () -> run("SELECT nope FROM emp"));
		assertEquals("The column [nope] does not exist.", e.getMessage());
		assertThrows(InfoException.class, () -> run("SELECT e.name FROM emp e JOIN dept d ON e.dept = d.nope"));
		e = assertThrows(InfoException.class, () -> run("SELECT SPLIT(name, ',') FROM emp"));
		assertTrue(e.getMessage().contains("SPLIT takes 3 argument(s), but 2 were given"), e.getMessage());
		assertThrows(InfoException.class, () -> run("SELECT name FROM emp UNION SELECT id, title FROM dept"));
	}

	@Test
	void eachModelKeepsItsOwnPageSize() throws Exception {
		MemSource s = new MemSource();
		s.setProperty("SQLEngineCacheSize", "50");
		assertEquals(50, new ExecModel(s).getPolicy().getPageSize());
		assertEquals(-1, Policy.DEFAULT.getPageSize());
		s.setProperty("PageSizeValueSource", "Fixed");
		assertThrows(RuntimeException.class, () -> new ExecModel(s));
	}
}
