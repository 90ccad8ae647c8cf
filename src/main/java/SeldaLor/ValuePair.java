package SeldaLor;

/**
 * Two values with a kind number that tells how they are read (a type or option set, a value
 * frame, a scale mode). TypeWrapper, ValueFrame and ScaledPair are this pair under the names
 * their subclasses use.
 */
public class ValuePair {
	private final Object first;
	private final Object second;
	/**
	 * 0 until a subclass sets it; each subclass decides what its numbers mean.
	 */
	private int kind;

	public ValuePair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object getFirst() {
		return first;
	}

	public Object getSecond() {
		return second;
	}

	public int getKind() {
		return kind;
	}

	/**
	 * Protected, so only subclasses set the kind, under their own names.
	 */
	protected void setKind(int kind) {
		this.kind = kind;
	}
}
