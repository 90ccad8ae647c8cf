package SeldaLor;

/**
 * Turns values of one kind that a source or an expression hands the engine into the engine's own
 * values (text, numbers, booleans, timestamps, bytes). A connection holds a chain of them.
 */
public interface TypeHandler {
	boolean accepts(Object value);

	Object handle(Object value) throws Exception;
}
