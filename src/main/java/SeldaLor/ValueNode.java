package SeldaLor;

import java.util.Collections;
import java.util.List;

/**
 * A node that holds a value of an owner and how many values it stands for; in a node tree it is a
 * leaf named by a qualified name, about its value.
 */
public class ValueNode implements Node {
	private Object value;
	private Object owner;
	/**
	 * 0 until setSize is called; reset sets it back to 0.
	 */
	private int size;
	private QualifiedName name;

	public ValueNode(Object value, Object owner) {
		this.value = value;
		this.owner = owner;
	}

	public ValueNode(Object value, Object owner, QualifiedName name) {
		this(value, owner);
		this.name = name;
	}

	/**
	 * Null when the node was built without a qualified name.
	 */
	@Override
	public String getName() {
		return name == null ? null : name.getName();
	}

	@Override
	public Object getTarget() {
		return value;
	}

	/**
	 * Always a leaf: the list is empty.
	 */
	@Override
	public List<Node> getChildren() {
		return Collections.emptyList();
	}

	public Object getValue() { return value; }
	public Object getOwner() { return owner; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }

	/** Forgets the count of values held. */
	public void reset() {
		this.size = 0;
	}
}
