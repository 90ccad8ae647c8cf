package SeldaLor;

/**
 * Deferred values (a Callable or a Supplier) become the value they give.
 */
public class ProcedureHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof java.util.concurrent.Callable || value instanceof java.util.function.Supplier;
	}

	@Override
	public Object handle(Object value) throws Exception {
		// Call only after accepts: any other value fails the Supplier cast with
		// ClassCastException.
		return value instanceof java.util.concurrent.Callable ? ((java.util.concurrent.Callable<?>) value).call()
				: ((java.util.function.Supplier<?>) value).get();
	}
}
