package SeldaLor;

/**
 * ROLLBACK [WORK], read after its keyword.
 */
public class RollbackStatement extends TransactionStatement {
	public RollbackStatement(Options options) {
		super(options);
	}

	/**
	 * All reading is left to TransactionStatement; this class adds no state.
	 */
	public RollbackStatement(TokenReader reader, Options options) throws Exception {
		super(reader, options);
	}
}
