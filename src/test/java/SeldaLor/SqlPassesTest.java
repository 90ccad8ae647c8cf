package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SqlPassesTest {

	private static BaseElement parse(String sql) {
		Command c = Command.parse(sql, SqlContext.getDefault())[0];
		assertNull(c.getError(), () -> String.valueOf(c.getError()));
		return c.getStatement();
	}

	private static List<String> messages(List<Exception> errors) {
		List<String> m = new ArrayList<>();
		for (Exception e : errors) {
			m.add(e.getMessage());
		}
		return m;
	}

	@Test
	void dummyFieldVisitorNamesUnnamedFieldsAndBindsEveryField() throws Exception {
		QueryStatement q = (QueryStatement) parse("SELECT a, b AS x, 1 + 2, UPPER(c), t.* FROM t");
		List<Exception> errors = new ArrayList<>();
		Scope scope = new Scope(q);
		new DummyFieldVisitor(null, errors).visit(ProjectionElement.of(q), scope);
		assertEquals(Arrays.asList("a", "x", "#DUMMY", "#DUMMY", "*"), labels(scope));
		assertTrue(errors.isEmpty(), () -> messages(errors).toString());
		assertTrue(q.getText().contains("(1 + 2) AS [#DUMMY]"), q.getText());

		// A field using a table that is not in the statement is bound and reported.
		QueryStatement bad = (QueryStatement) parse("SELECT u.a FROM t");
		Scope s2 = new Scope(bad);
		new DummyFieldVisitor(null, errors).visit(ProjectionElement.of(bad), s2);
		assertEquals(1, s2.getFields().size());
		assertEquals(Arrays.asList("The table 'u' of column 'a' is not in the statement."), messages(errors));
	}

	private static List<String> labels(Scope scope) {
		List<String> l = new ArrayList<>();
		for (NamedField f : scope.getFields()) {
			l.add(f.getFieldName().getName());
		}
		return l;
	}

	@Test
	void errorCollectingVisitorReportsNamesOnceAcrossTheTree() throws Exception {
		BaseElement q = parse("SELECT t.a, z, d.n FROM t JOIN (SELECT COUNT(*) FROM s) d ON d.n = t.a "
				+ "WHERE v.a = 1 AND b IN (SELECT q FROM s) ORDER BY total");
		Scope scope = new Scope(q);
		scope.addTable("t", "a", "b", "n");
		scope.addTable("s", "q", "n");
		List<Exception> errors = new ArrayList<>();
		ErrorCollectingVisitor v = new ErrorCollectingVisitor(scope, errors);
		v.processTree(q);
		v.processTree(q);
		assertEquals(Arrays.asList("Unknown column 'z'.", "Unknown column 'n' in table 'd'.",
				"The table 'v' of column 'a' is not in the statement.", "Unknown column 'total'.",
				"Column 1 of the derived table 'd' has no name."), messages(errors));

		// Columns of tables whose columns are not known, select aliases and several owners.
		errors.clear();
		BaseElement ok = parse("SELECT a AS total FROM t, x ORDER BY total");
		new ErrorCollectingVisitor(scope, errors).processTree(ok);
		assertTrue(errors.isEmpty(), () -> messages(errors).toString());
		scope.addTable("x", "a");
		new ErrorCollectingVisitor(scope, errors).processTree(ok);
		assertEquals(Arrays.asList("The column 'a' is ambiguous: it is in t and x."), messages(errors));
	}

	@Test
	void exceptionCollectingTaskChecksEachWhereOfTheTree() throws Exception {
		BaseElement q = parse("SELECT a FROM t WHERE 'yes' AND b IN (SELECT c FROM s WHERE COUNT(c) > 1)"
				+ " OR b = (SELECT MAX(c) FROM s WHERE 1)");
		List<Exception> errors = new ArrayList<>();
		ExceptionCollectingTask task = new ExceptionCollectingTask(new MetaModel(q), errors);
		task.processTree(q);
		assertEquals(Arrays.asList(
				"The aggregate function COUNT is not allowed in the WHERE clause; use HAVING."), messages(errors));

		errors.clear();
		task.processTree(parse("DELETE FROM t WHERE 'x'"));
		task.processTree(parse("UPDATE t SET a = 1 WHERE (1, 2)"));
		task.processTree(parse("SELECT 1 WHERE 'x'"));
		assertEquals(2, errors.size(), () -> messages(errors).toString());
		assertTrue(errors.get(0).getMessage().startsWith("The WHERE clause needs a condition"));
	}

	@Test
	void nodeProcessorFindsSubStatementsAndValidComposites() throws Exception {
		QueryStatement q = (QueryStatement) parse(
				"SELECT (SELECT 1) FROM (SELECT b FROM s WHERE b IN (SELECT c FROM u)) d UNION SELECT 2");
		List<BaseElement> children = q.getChildren();
		assertEquals(3, children.size());
		assertEquals(1, children.get(1).getChildren().size());
		assertFalse(NodeProcessor.isValidComposite(q));
		q.setTarget(new QualifiedName("d"));
		assertTrue(NodeProcessor.isValidComposite(q));
		assertFalse(NodeProcessor.isValidComposite(children.get(0)));
	}

	private static final class Item implements Node {
		private final String name;
		private final List<Item> children;

		Item(String name, Item... children) {
			this.name = name;
			this.children = Arrays.asList(children);
		}

		public String getName() {
			return name;
		}

		public Object getTarget() {
			return null;
		}

		public List<Item> getChildren() {
			return children;
		}
	}

	@Test
	void resetOnceFilterKeepsTheFirstGroupStartOfEachMatch() throws Exception {
		ResetOnceFilter f = new ResetOnceFilter(new FilterDefinition("Order*|Inv?"), false, false);
		List<Record> first = f.apply(new Item("OrderLine"), Arrays.asList(
				new Record(new Object[] { 1 }, true), new Record(new Object[] { 2 }, false), new Record(new Object[] { 3 }, true)));
		assertEquals(3, first.size());
		assertTrue(first.get(0).groupStart);
		assertFalse(first.get(2).groupStart);
		List<Record> second = f.apply(new Item("inv1"), Arrays.asList(new Record(null, true), new Record(null, true)));
		assertTrue(second.get(0).groupStart);
		assertFalse(second.get(1).groupStart);
		assertTrue(f.apply(new Item("Customer"), Arrays.asList(new Record(null, true))).isEmpty());

		// Excluding, and matching through descendants.
		Item tree = new Item("Header", new Item("Lines", new Item("Order.Line")));
		assertTrue(new RecordFilter(new FilterDefinition("Order.Line"), false, true).matches(tree));
		assertFalse(new RecordFilter(new FilterDefinition("Order.Line"), false, false).matches(tree));
		assertTrue(new RecordFilter(new FilterDefinition("OrderxLine"), true, true).matches(tree));
	}

	private static BooleanExpression where(String condition) {
		return (BooleanExpression) parse("SELECT * FROM tables WHERE " + condition).getCriteria();
	}

	private static RequestParams row(String... pairs) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return new RequestParams() {
			public String get(String name) {
				return m.get(name);
			}

			public void set(String name, String value) {
				m.put(name, value);
			}

			public String getProperty(String name) {
				return m.get(name);
			}

			public void setProperty(String name, String value) {
				m.put(name, value);
			}

			public void setIndexedProperty(String name, String value, int index) {
				m.put(name, value);
			}

			public ParamSet getParams() {
				return null;
			}
		};
	}

	@Test
	void sqlParseUtilsFiltersNamesAndRowsByCondition() throws Exception {
		String[] names = { "a.cd", "abcd", "x|y", "y", "Orders" };
		Vector<Object> hits = new Vector<>();
		SqlParseUtils.addMatchingNames(names, where("name LIKE 'a.c%' OR name = 'x|y'"), hits);
		assertEquals(Arrays.asList("a.cd", "x|y"), hits);
		hits.clear();
		SqlParseUtils.addMatchingNames(names, where("name <> 'y' AND 'orders' <> name"), hits);
		assertEquals(Arrays.asList("a.cd", "abcd", "x|y"), hits);
		hits.clear();
		SqlParseUtils.addMatchingNames(names, where("'ORDERS' = name"), hits);
		assertEquals(Arrays.asList("Orders"), hits);
		assertTrue(SqlParseUtils.matchesLike("100\\_%", "100_a"));
		assertFalse(SqlParseUtils.matchesLike("100\\_%", "1000"));

		RequestParams[] rows = { row("schema", "s1", "name", "Orders"), row("schema", "s2", "name", "Orders"),
				row("schema", "s1", "name", "Items") };
		hits.clear();
		SqlParseUtils.addMatchingRows(rows, "name", where("schema = 's1' AND name LIKE 'o%'"), hits);
		assertEquals(Arrays.asList(rows[0]), hits);
		hits.clear();
		SqlParseUtils.addMatchingRows(rows, "name", where("'s2' = schema OR name = 'items'"), hits);
		assertEquals(Arrays.asList(rows[1], rows[2]), hits);
	}

	@Test
	void parserErrorsQuoteTheTokenOnce() {
		Command[] c = Command.parse("SELECT a AS , b FROM t; SELECT TOP x a FROM t", SqlContext.getDefault());
		assertTrue(c[0].getError().getMessage().contains("Expected an alias after AS but found ','"), c[0].getError().getMessage());
		assertTrue(c[1].getError().getMessage().contains("found 'x'"), c[1].getError().getMessage());
	}

	@Test
	void dummyTableVisitorGivesEveryTablelessSourceTheDummyTable() throws Exception {
		TableSource none = new TableSource((QualifiedName) null);
		TableSource named = new TableSource(new QualifiedName("t"));
		List<Exception> warnings = new ArrayList<>();
		DummyTableVisitor v = new DummyTableVisitor(null, warnings);
		v.visit(new JoinSource(none, named), new VisitContext(named));
		assertEquals("SELECT * FROM [SYSIBM].[SYSDUMMY1]", none.getText());
		assertEquals("SELECT * FROM [t]", named.getText());
		// Other elements are left alone.
		QueryStatement q = (QueryStatement) parse("SELECT 1");
		v.visit(q, new Scope(q));
		assertNull(q.getTable());
		assertTrue(warnings.isEmpty());
	}

	/** A node whose result lists the names of the leaves it combined. */
	private static final class Both extends BinaryExpression {
		Both() {
			super("both", ExprType.BINARY);
		}

		protected EvalResult combineResults(EvalResult l, EvalResult r) {
			List<Object> all = new ArrayList<>(l.getUnsupported());
			all.addAll(r.getUnsupported());
			return new EvalResult(EvalStatus.Partial, all);
		}

		protected EvalResult combineValues(EvalResult l, EvalResult r) {
			return combineResults(r, l);
		}
	}

	private static AbstractExpression leaf(String name) {
		return new AbstractExpression(name, ExprType.LITERAL) {
			protected EvalResult doEvaluate(EvalContext c) {
				return new EvalResult(EvalStatus.None, new ArrayList<>(Arrays.asList(getName())));
			}

			public EvalResult evaluate(EvalContext c) {
				return doEvaluate(c);
			}

			public boolean isConstant() {
				return !getName().startsWith("@");
			}
		};
	}

	@Test
	void binaryExpressionCombinesBothChildren() throws Exception {
		Both b = new Both();
		assertNull(b.getChildren());
		assertTrue(b.isConstant());
		assertTrue(assertThrows(InfoException.class, () -> b.evaluateWith(null)).getMessage().startsWith("Evaluating both failed"));
		AbstractExpression x = leaf("x");
		b.setLeft(x);
		b.setRight(x);
		b.replaceChild(x, leaf("a"));
		assertEquals(2, b.getChildren().size());
		b.setRight(leaf("@p"));
		assertFalse(b.isConstant());
		assertEquals(Arrays.asList("a", "@p"), b.evaluateWith(null).getUnsupported());
		assertEquals(Arrays.asList("@p", "a"), b.evaluate(null).getUnsupported());
		List<String> seen = new ArrayList<>();
		b.visit(n -> seen.add(n.getName()));
		assertEquals(Arrays.asList("a", "@p"), seen);
	}

	private static DataSource procedures(boolean broken) {
		return new DataSource() {
			public void connect() {
			}

			public void disconnect() {
			}

			public Table executeQuery(Connection c, ParamList p, int pageSize) {
				return null;
			}

			public TableInfo[] getTables(String path, String catalog, String schema, String[] types) {
				return new TableInfo[0];
			}

			public Column[] getColumns(String catalog, String schema, String table) {
				return new Column[0];
			}

			public ProcedureInfo[] getProcedures(String path, String schema, String catalog) throws Exception {
				if (broken) {
					throw new InfoException("DataSource", "no procedures");
				}
				return new ProcedureInfo[] { new ProcedureInfo(null, null, "AddItem", "adds", "INT") };
			}

			public ProcedureParam[] getProcedureParameters(String catalog, String schema, String procedure) {
				return new ProcedureParam[] { new ProcedureParam(null, null, procedure, "Title", 1, java.sql.Types.VARCHAR, 20, 0, 0, 1),
						new ProcedureParam(null, null, procedure, "Id", 4, java.sql.Types.INTEGER, 4, 0, 0, 2) };
			}
		};
	}

	@Test
	void storedProcedureQueryListsTheRoutinesOfEverySchema() throws Exception {
		Session session = new Session(null, null, 7);
		SessionInfo.of(session).instances.add(new SchemaInstance("broken", new RoutineCatalog(procedures(true))));
		SessionInfo.of(session).instances.add(new SchemaInstance("lists", new RoutineCatalog(procedures(false))));
		Column[] cols = { new Column("ROUTINES", "ROUTINE_SCHEMA", java.sql.Types.VARCHAR), new Column("ROUTINES", "ROUTINE_NAME", java.sql.Types.VARCHAR),
				new Column("ROUTINES", "ROUTINE_DEFINITION", java.sql.Types.VARCHAR), new Column("ROUTINES", "ROUTINE_COMMENT", java.sql.Types.VARCHAR) };
		StoredProcedureQuery q = new StoredProcedureQuery(session, new QueryJob[] { new QueryJob("ROUTINES", cols) });
		List<String> reports = new ArrayList<>();
		q.setReporter((level, job, message) -> reports.add(job + ": " + message));
		Table t = q.execute();
		// A schema whose procedures can't be read is reported and skipped.
		assertEquals(1, t.getRowCount());
		assertTrue(reports.get(0).startsWith("ROUTINES: ") && reports.get(0).contains("no procedures"), reports.toString());
		assertTrue(t.next());
		assertEquals("lists", t.getValue(0));
		assertEquals("AddItem", t.getValue(1));
		assertEquals("CREATE DEFINER=`admin`@`localhost` PROCEDURE `AddItem`(IN Title VARCHAR(20), OUT Id INTEGER)"
				+ PlatformUtil.NEWLINE + "\tREADS SQL DATA" + PlatformUtil.NEWLINE + "BEGIN" + PlatformUtil.NEWLINE + "END", t.getValue(2));
		assertEquals("adds", t.getValue(3));
	}
}
