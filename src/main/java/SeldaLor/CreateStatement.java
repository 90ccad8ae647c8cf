package SeldaLor;

/**
 * CREATE USER or CREATE DATABASE: a statement the server passes on to its statement listener.
 */
public abstract class CreateStatement extends AccountStatement {
	/**
	 * Options may be null, as the reading constructors pass.
	 */
	protected CreateStatement(Options options) {
		super(options);
	}
}
