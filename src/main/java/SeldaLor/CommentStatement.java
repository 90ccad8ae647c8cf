package SeldaLor;

/**
 * A MySQL conditional comment sent as a statement; the text is what stood inside it.
 */
public class CommentStatement extends NoOpStatement {
	public CommentStatement(Options options) {
		super(options);
	}

	public CommentStatement(String text) {
		super(null);
		statementText = "/*" + text + "*/";
	}
}
