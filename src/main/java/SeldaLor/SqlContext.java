package SeldaLor;

/**
 * The standard SQL context: no dialect hooks, Sqlite writing. A context made for an element also
 * carries that element for the checks run on it.
 */
public class SqlContext extends Options {
	/**
	 * One shared instance without an element, handed out by getDefault.
	 */
	private static final SqlContext DEFAULT = new SqlContext();

	private final BaseElement element;

	public SqlContext() {
		this.element = null;
	}

	public SqlContext(BaseElement element) {
		this.element = element;
	}

	/**
	 * The return type is Options, so callers reach no element through it.
	 */
	public static Options getDefault() {
		return DEFAULT;
	}

	/** The element this context was made for, or null. */
	public BaseElement getElement() {
		return element;
	}
}
