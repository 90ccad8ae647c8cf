package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The children of a node, in order, walked one after another.
 */
public class ChildNodes {
	private final List<Child> items;

	public ChildNodes(List<Child> children) {
		// The list is copied, so later changes to the caller's list do not reach these children.
		this.items = new ArrayList<Child>(children);
	}

	public List<Child> getItems() {
		return items;
	}

	public void remove(Child child) {
		// Removes the first equal child only; an absent child changes nothing.
		items.remove(child);
	}

	public void accept(Visitor visitor) throws Exception {
		for (Child c : items) {
			c.accept(visitor);
		}
	}

	/** Visits every child; REJECT when any child rejects. */
	public VisitResult visit(Processor processor) throws Exception {
		VisitResult result = VisitResult.ACCEPT;
		for (Child c : items) {
			// No early exit: every child is visited even after one has rejected.
			if (c.visit(processor) == VisitResult.REJECT) {
				result = VisitResult.REJECT;
			}
		}
		return result;
	}

	public void resolve(Frame frame, Resolver resolver) {
		for (Child c : items) {
			c.resolve(frame, resolver);
		}
	}
}
