package SeldaLor;

/**
 * A minimum and a maximum with the mode they are scaled in.
 */
public class ScaledPair extends ValuePair {
	public ScaledPair(Object first, Object second) {
		super(first, second);
	}

	/**
	 * The scale mode is ValuePair's kind; both names read and set one value.
	 */
	public void setScaleMode(int value) {
		setKind(value);
	}

	public int getScaleMode() {
		return getKind();
	}
}
