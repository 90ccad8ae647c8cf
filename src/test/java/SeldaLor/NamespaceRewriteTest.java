package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** NamespaceRewriter: the names of a statement stripped of, or qualified with, a namespace and schema by mode. */
class NamespaceRewriteTest {

	private static String rewrite(int mode, String sql) throws Exception {
		BaseElement e = SqlSource.fromSql(sql).getBaseElement();
		new NamespaceRewriter(null, mode).setNamespace("NS").setSchema("SC").apply(e, null);
		return e.toString();
	}

	@Test
	void strippingModesReachJoinsSubSelectsAndUnions() throws Exception {
		String sql = "SELECT a.x FROM n.s.t a JOIN s.u b ON a.id = b.id LEFT JOIN v ON v.id = a.id WHERE a.x IN (SELECT y FROM s.w)"
				+ " UNION SELECT z FROM n.s.q";
		assertEquals("SELECT [a].[x] FROM [t] AS [a] INNER JOIN [u] AS [b] ON [a].[id] = [b].[id] LEFT JOIN [v] ON [v].[id] = [a].[id]"
				+ " WHERE [a].[x] IN (SELECT [y] FROM [w]) UNION SELECT [z] FROM [q]", rewrite(NamespaceRewriter.MODE_ONE, sql));
		// mode two keeps the namespace (as the namespace) and drops the schema; a schema-only name stays
		QualifiedName kept = NamespaceRewriter.RewriteTransform.adjustName(NamespaceRewriter.MODE_TWO, new QualifiedName("n", "s", "t"));
		assertEquals(Arrays.asList("n", null), Arrays.asList(kept.getNamespace(), kept.getSchema()));
		assertEquals("SELECT [a].[x] FROM [n].[t] AS [a] INNER JOIN [s].[u] AS [b] ON [a].[id] = [b].[id] LEFT JOIN [v] ON [v].[id] = [a].[id]"
				+ " WHERE [a].[x] IN (SELECT [y] FROM [s].[w]) UNION SELECT [z] FROM [n].[q]", rewrite(NamespaceRewriter.MODE_TWO, sql));
		assertEquals("DELETE FROM [t] WHERE [id] = 2", rewrite(NamespaceRewriter.MODE_ONE, "DELETE FROM n.s.t WHERE id = 2"));
	}

	@Test
	void qualifyingModesByWhatTheNameLacks() throws Exception {
		String sql = "SELECT * FROM n.s.t, s.u, v, (SELECT * FROM w) d";
		// three: only unqualified names, with the schema; four: unqualified and schema-only names get both parts;
		// five: schema-only names get the namespace and keep their schema. A derived table is never qualified.
		assertEquals("SELECT * FROM [n].[s].[t], [s].[u], [SC].[v], (SELECT * FROM [SC].[w]) AS [d]", rewrite(NamespaceRewriter.MODE_THREE, sql));
		assertEquals("SELECT * FROM [n].[s].[t], [NS].[SC].[u], [NS].[SC].[v], (SELECT * FROM [NS].[SC].[w]) AS [d]",
				rewrite(NamespaceRewriter.MODE_FOUR, sql));
		assertEquals("SELECT * FROM [n].[s].[t], [NS].[s].[u], [v], (SELECT * FROM [w]) AS [d]", rewrite(NamespaceRewriter.MODE_FIVE, sql));
		// statements other than SELECT: their table name
		assertEquals("UPDATE [NS].[SC].[t] SET [x] = 1", rewrite(NamespaceRewriter.MODE_FOUR, "UPDATE t SET x = 1"));
		assertEquals("INSERT INTO [SC].[t] ([x]) VALUES (1)", rewrite(NamespaceRewriter.MODE_THREE, "INSERT INTO t (x) VALUES (1)"));
		assertEquals("SELECT 1", rewrite(NamespaceRewriter.MODE_FOUR, "SELECT 1"));
	}

	@Test
	void tableReferencesInConditionsFollowTheMode() throws Exception {
		TableReference bare = new TableReference(new QualifiedName("t"), "a", null, null, null);
		TableReference schemaOnly = new TableReference(new QualifiedName((String) null, "s", "t"), null, null, null, null);
		NamespaceRewriter.RewriteTransform three = new NamespaceRewriter.RewriteTransform(NamespaceRewriter.MODE_THREE);
		NamespaceRewriter.RewriteTransform four = new NamespaceRewriter.RewriteTransform(NamespaceRewriter.MODE_FOUR);
		four.setNamespace("NS");
		four.setSchema("SC");
		assertTrue(three.accepts(bare, null));
		assertFalse(three.accepts(schemaOnly, null));
		assertTrue(four.accepts(schemaOnly, null));
		assertFalse(four.accepts(new TypedLiteral(DataType.NUMBER, "1"), null));
		TableReference q = (TableReference) four.transform(bare, null);
		assertEquals("NS.SC.t a", q.toString());

		// in a WHERE the reference is replaced (and the condition rebuilt); an unchanged tree keeps its identity
		BaseReference ref = new BaseReference(new QualifiedName((String) null, "s", "t"));
		ComparisonExpression where = new ComparisonExpression(bare, Operator.EQUAL, "=", new TypedLiteral(DataType.NUMBER, "1"));
		ref.setCondition(where);
		new NamespaceRewriter(null, NamespaceRewriter.MODE_ONE).rewrite(ref, null);
		assertSame(where, ref.getCondition());
		new NamespaceRewriter(null, NamespaceRewriter.MODE_FOUR).setNamespace("NS").setSchema("SC").rewrite(ref, null);
		assertEquals("NS.SC.t", ((TableReference) ((ComparisonExpression) ref.getCondition()).getLeft()).getTableName().getFullName());
		assertEquals("NS.SC.t", ref.getTable().getFullName());
	}
}
