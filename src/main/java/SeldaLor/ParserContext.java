package SeldaLor;

/**
 * ParseContext under the name the table reference nodes keep it.
 */
public class ParserContext extends ParseContext {
	public ParserContext(Options options) {
		// No parent statement is given, so getParent returns null.
		super(options);
	}
}
