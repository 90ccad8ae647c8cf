package SeldaLor;

/**
 * BEGIN [WORK] or START TRANSACTION, read after its first keyword.
 */
public class StartTransaction extends TransactionStatement {
	/**
	 * Builds the statement from options alone, with no SQL text read.
	 */
	public StartTransaction(Options options) {
		super(options);
	}

	public StartTransaction(TokenReader reader, Options options) throws Exception {
		super(reader, options);
	}
}
