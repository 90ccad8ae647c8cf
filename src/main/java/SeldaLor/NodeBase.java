package SeldaLor;

/**
 * The base of the nodes of an element tree: its name, scope, parent, settings and metadata, and
 * whether it is optional or empty. A processor's visit checks the node against the table the
 * processor gives it; an optional node without a valid table is accepted.
 */
public abstract class NodeBase implements Item, Parent {
	private final Scope scope;
	private final String name;
	/**
	 * The parent is the only field that can change after construction, through setParent.
	 */
	private Parent parent;
	private final boolean optional;
	private final boolean empty;
	private final Settings settings;
	private final Metadata metadata;

	protected NodeBase(Scope scope, String name, Parent parent, boolean optional, boolean empty, Settings settings, Metadata metadata) {
		this.scope = scope;
		this.name = name;
		this.parent = parent;
		this.optional = optional;
		this.empty = empty;
		this.settings = settings;
		this.metadata = metadata;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The statement of the node's scope, or null without a scope. */
	@Override
	public Object getTarget() {
		return scope == null ? null : scope.getElement();
	}

	@Override
	public Parent getParent() {
		return parent;
	}

	@Override
	public void setParent(Parent parent) {
		this.parent = parent;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isEmpty() {
		return empty;
	}

	public boolean isLeaf() {
		// getChildren must return a list, not null, for this test to work.
		return getChildren().isEmpty();
	}

	/** Takes the child out of this node's children when it goes to another parent. */
	@Override
	public void addChild(Child child, Parent newParent) {
		// With no resolver, the base resolveChildren resolves nothing and only returns the
		// children.
		ChildNodes children = resolveChildren(null, null);
		// A child moved to this same node stays. A node without children has nothing to remove.
		if (newParent != this && children != null) {
			children.remove(child);
		}
	}

	/** A copy of this node (with the same children) under another parent. */
	public NodeBase copy(Parent parent) {
		return createCopy(scope, name, parent, optional, settings, metadata);
	}

	protected abstract NodeBase createCopy(Scope scope, String node, Parent parent, boolean optional, Settings settings, Metadata metadata);

	/** Hands the visitor the node's name. */
	@Override
	public void accept(Visitor visitor) throws Exception {
		// A nameless node hands the visitor nothing.
		if (name != null) {
			visitor.visit(new QualifiedName(name));
		}
	}

	@Override
	public VisitResult visit(Processor processor) throws Exception {
		Table table = processor.getTable(this);
		// evaluate only ever sees a table that isValid accepted. Otherwise the node is accepted
		// only when it is optional.
		if (!isValid(table)) {
			return optional ? VisitResult.ACCEPT : VisitResult.REJECT;
		}
		return evaluate(table);
	}

	protected abstract boolean isValid(Table table) throws Exception;

	protected abstract VisitResult evaluate(Table table) throws Exception;

	/** Resolves this node, then its children. */
	@Override
	public void resolve(Frame frame, Resolver resolver) {
		// The node is resolved inside resolveChildren, so it always comes before its children.
		ChildNodes children = resolveChildren(frame, resolver);
		if (children != null) {
			children.resolve(frame, resolver);
		}
	}

	/**
	 * Resolves this node in the frame (when a resolver is given) and returns its children, null
	 * for a node that keeps none.
	 */
	protected ChildNodes resolveChildren(Frame frame, Resolver resolver) {
		if (resolver != null) {
			resolver.resolve(this, frame);
		}
		// The base keeps no children. An override must still resolve the node when a resolver is
		// given, or resolve skips it.
		return null;
	}
}
