package SeldaLor;

/**
 * A transaction or locking statement whose keyword was already read (LOCK, UNLOCK, END, and the
 * bases of BEGIN/START TRANSACTION and ROLLBACK): the rest of the statement is kept as its text.
 */
public class TransactionStatement extends BaseElement {
	private String keyword;
	private String rest = "";

	public TransactionStatement(Options options) {
		super(options);
	}

	public TransactionStatement(TokenReader reader, Options options) throws Exception {
		super(options);
		// The reader must sit just after the keyword; the token before it is taken as the keyword.
		int back = Math.max(0, reader.mark() - 1);
		// With the reader at its first token there is nothing before it, so the keyword is "".
		keyword = reader.mark() > 0 ? reader.textFrom(back).toUpperCase() : "";
		int start = reader.mark();
		// Takes everything up to End, so the rest is the remainder of the statement.
		while (!reader.isAtEnd()) {
			reader.consume();
		}
		rest = reader.textFrom(start);
	}

	/** The keyword that began the statement. */
	public String getKeyword() {
		return keyword;
	}

	/** What followed the keyword (WORK, TRANSACTION, TABLES t READ, ...). */
	public String getRest() {
		return rest;
	}

	/** The statement as text. */
	public String getStatementText() {
		return rest.isEmpty() ? keyword : keyword + " " + rest;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		keyword = ((TransactionStatement) src).keyword;
		rest = ((TransactionStatement) src).rest;
	}
}
