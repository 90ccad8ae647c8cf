package SeldaLor;

/**
 * A statement the server accepts and answers with a plain OK, doing nothing: a conditional
 * comment sent as a statement, or HELP.
 */
public abstract class NoOpStatement extends MySqlStatement {
	protected NoOpStatement(Options options) {
		super(options);
	}
}
