package SeldaLor;

/**
 * What the expression parser needs to know while it parses: the dialect options, the statement
 * the expression belongs to, and the count of ? markers seen so far.
 */
public class ParseContext {
	private final Options options;
	private final BaseElement parent;
	private int parameterCount;

	public ParseContext(Options options) {
		this(options, null);
	}

	public ParseContext(Options options, BaseElement parent) {
		this.options = options;
		this.parent = parent;
	}

	public Options getOptions() {
		return options;
	}

	public BaseElement getParent() {
		return parent;
	}

	public int nextParameterIndex() {
		// Pre-increment, so the first ? gets 1 and the next gets 2. The count belongs to this
		// context, so a new context starts again at 1.
		return ++parameterCount;
	}
}
