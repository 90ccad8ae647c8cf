package SeldaLor;

/**
 * The base of small holders of public fields, tagged with the kind of structure they hold.
 */
public abstract class StructBase {
	/**
	 * Fixed at construction; each subclass passes its own tag.
	 */
	private final int kind;

	protected StructBase(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}
}
