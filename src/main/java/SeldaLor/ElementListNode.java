/*
 * Holds a list of child items, takes them over by setting their parent to itself, and reports them
 * as its children while still counting as a leaf. Built with no children, it instead reports a
 * single ValueNode over a FunctionExpression named dummy. Visitors reach this node before its
 * children, while processors reach the children first. Evaluation accepts only a non-null table
 * that has rows.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

public class ElementListNode extends AbstractNode {
	private List<Node> nodes;
	private ChildNodes childNodes;

	public ElementListNode(List<Child> children, Scope scope, String node, Parent parent, boolean optional, Settings settings, Metadata metadata) {
		super(scope, node, parent, optional, children == null || children.size() == 0, settings, metadata);
		this.childNodes = new ChildNodes(children);
		for (Child n : children) {
			// The previous parent is told through addChild before the child is pointed at this
			// node; because createCopy passes the same children, they end up pointing at the copy.
			Parent p = n.getParent();
			if (p != null) {
				p.addChild(n, this);
			}
			n.setParent((Parent) this);
		}
		if (children.size() == 0) {
			nodes = new ArrayList<Node>();
			nodes.add(new ValueNode(new FunctionExpression("dummy", new CacheMap<TranslatedExpression>()), this, new QualifiedName("dummy")));
		}
	}

	protected List<Child> copyElements() {
		List<Child> list = new ArrayList<Child>();
		for (Child n : this.childNodes.getItems()) {
			list.add(n);
		}
		return list;
	}

	@Override
	public void replaceChild(Node oldNode, Node newNode) {
		// Replacements that are not Items are ignored; otherwise every child gets the call, and
		// the first entry in nodes identical to oldNode is swapped.
		if (!(newNode instanceof Item)) {
			return;
		}
		List<Child> clist = childNodes.getItems();
		for (int i = 0; i < clist.size(); i++) {
			(clist.get(i)).replaceChild(oldNode, newNode);
		}
		if (nodes != null) {
			for (int i = 0; i < nodes.size(); i++) {
				if (oldNode == nodes.get(i)) {
					nodes.set(i, newNode);
					return;
				}
			}
		}
		return;
	}
	
	@Override
	public List<Node> getChildren() {
		// The dummy list is used only when there are no children; otherwise a fresh list of the
		// children cast to Item is returned on each call.
		if (childNodes.getItems().size() > 0) {
			List<Node> list = new ArrayList<Node>();
			for (Child n : childNodes.getItems()) {
				list.add((Item) n);
			}
			return list;
		} else {
			return nodes;
		}
	}

	@Override
	protected NodeBase createCopy(Scope scope, String node, Parent parent, boolean optional, Settings settings, Metadata metadata) {
		return new ElementListNode(copyElements(), scope, node, parent, optional, settings, metadata);
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public void accept(Visitor visitor) throws Exception {
		super.accept(visitor);
		this.childNodes.accept(visitor);
	}

	@Override
	public VisitResult visit(Processor processor) throws Exception {
		this.childNodes.visit(processor);
		return super.visit(processor);
	}

	@Override
	protected ChildNodes resolveChildren(Frame frame, Resolver resolver) {
		super.resolveChildren(frame, resolver);
		return this.childNodes;
	}

	@Override
	protected boolean isValid(Table table) throws Exception {
		return table != null;
	}

	@Override
	protected VisitResult evaluate(Table table) throws Exception {
		return table.hasRows() ? VisitResults.ACCEPT : VisitResults.REJECT;
	}
}
