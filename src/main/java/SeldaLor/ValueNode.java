package SeldaLor;

/** A node that holds a value of an owner and how many values it stands for. */
public class ValueNode {
	private Object value;
	private Object owner;
	private int size;

	public ValueNode(Object value, Object owner) {
		this.value = value;
		this.owner = owner;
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
