package SeldaLor;

/**
 * A value with its type and an option set.
 */
public class TypeWrapper extends ValuePair {
	public TypeWrapper(Object first, Object second) {
		super(first, second);
	}

	/**
	 * The options are kept in ValuePair's kind.
	 */
	public void setOptions(int value) {
		setKind(value);
	}

	public int getOptions() {
		return getKind();
	}
}
