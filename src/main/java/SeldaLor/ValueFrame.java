package SeldaLor;

/**
 * Two values framing a range, with the type of the range.
 */
public class ValueFrame extends ValuePair {
	public ValueFrame(Object first, Object second) {
		super(first, second);
	}

	/**
	 * The range type is kept as the pair's kind number.
	 */
	public void setType(int value) {
		setKind(value);
	}

	public int getType() {
		return getKind();
	}
}
