/*
 * A TypeHandler that maps any Throwable to the text ErrorFactory.getMessage derives from it.
 */
package SeldaLor;

/**
 * Errors become their message.
 */
public class ErrorHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof Throwable;
	}

	@Override
	public Object handle(Object value) throws Exception {
		return ErrorFactory.getMessage((Throwable) value);
	}
}
