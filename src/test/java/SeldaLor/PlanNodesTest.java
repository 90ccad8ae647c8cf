/*
 * Tests ElementListNode's tree bookkeeping and its visit rules. Every node is built through the
 * list helper, with Settings.current and a fresh Metadata.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlanNodesTest {

	/**
	 * Wraps the children in an ArrayList, which stays mutable where List.of alone would not be,
	 * and passes the remaining arguments as null.
	 */
	private static ElementListNode list(String name, boolean optional, Child... children) {
		return new ElementListNode(new ArrayList<>(List.of(children)), null, name, null, optional, Settings.current, new Metadata());
	}

	/** Children leave their old list; an empty list holds a placeholder value node; only an Item replaces a node. */
	@Test
	void listNodeReparentsAndReplacesItems() {
		ElementListNode a = list("a", false), b = list("b", false), p = list("p", false, a, b);
		assertSame(p, a.getParent());
		// Giving a to q moves it: p's children shrink to b alone, and a's parent becomes q.
		ElementListNode q = list("q", false, a);
		assertSame(q, a.getParent());
		assertEquals(List.of(b), p.getChildren());
		assertEquals(List.of(a), q.getChildren());
		// a was built with no children, yet holds one ValueNode named dummy and still counts as
		// empty.
		Node placeholder = a.getChildren().get(0);
		assertTrue(placeholder instanceof ValueNode && "dummy".equals(placeholder.getName()) && a.isEmpty() && !q.isEmpty());
		// Called on q, though the placeholder sits inside a. A ValueNode leaves it in place, while
		// the list node below replaces it.
		q.replaceChild(placeholder, new ValueNode(1, q, new QualifiedName("x")));
		assertSame(placeholder, a.getChildren().get(0));
		ElementListNode z = list("z", false);
		q.replaceChild(placeholder, z);
		assertSame(z, a.getChildren().get(0));
	}

	/** Children are visited first; a missing table rejects unless the node is optional, a table without rows rejects. */
	@Test
	void listNodeVisitChecksTables() throws Exception {
		Table rows = new Table();
		rows.addRow(new Object[0]);
		List<String> order = new ArrayList<>();
		// Records each visited name. It answers a one-row table for names starting with full, null
		// for none, and an empty table otherwise.
		Processor processor = n -> {
			order.add(n.getName());
			return n.getName().startsWith("full") ? rows : n.getName().startsWith("none") ? null : new Table();
		};
		// The children's own results don't decide the parent: none would reject on its own, yet
		// full accepts on its one-row table.
		assertEquals(VisitResult.ACCEPT, list("full", false, list("none", false), list("empty", false)).visit(processor));
		assertEquals(List.of("none", "empty", "full"), order);
		assertEquals(VisitResult.REJECT, list("none", false).visit(processor));
		assertEquals(VisitResult.ACCEPT, list("none", true).visit(processor));
		assertEquals(VisitResult.REJECT, list("empty", true).visit(processor));
	}
}
