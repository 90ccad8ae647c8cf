package SeldaLor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of an object found at run time (e.g. the host's connection) by reflection; each
 * method is registered at a slot by name and parameter types.
 */
public class ProcedureBase {
	protected static final Class<?> intClass = int.class;
	protected static final Class<?> stringClass = String.class;
	private final Object target;
	private final Method[] methods;

	/**
	 * The slot count fixes the array size; a slot at or past it throws
	 * ArrayIndexOutOfBoundsException when registered or invoked.
	 */
	public ProcedureBase(Object target, int slots) {
		this.target = target;
		this.methods = new Method[slots];
	}

	/** Looks up the public method of the target's class; fails when it has none of that form. */
	protected void registerMethod(int slot, String name, Class<?>[] parameterTypes) throws InfoException {
		try {
			// Only public methods, inherited ones included, are found, and parameter types must
			// match exactly: int.class is not Integer.class. A null target also ends in the error
			// below.
			methods[slot] = target.getClass().getMethod(name, parameterTypes);
		} catch (NoSuchMethodException | NullPointerException e) {
			throw ErrorFactory.create("Procedure", "The object has no method {0} of the form needed.", name);
		}
	}

	/** Calls the method at the slot; an error it throws is passed on. */
	protected Object invoke(int slot, Object... args) throws Exception {
		Method m = methods[slot];
		if (m == null) {
			throw ErrorFactory.create("Procedure", "No method is registered at slot {0}.", slot);
		}
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			// The method's own exception is rethrown unwrapped; a cause that is an Error stays
			// inside the InvocationTargetException.
			throw c instanceof Exception ? (Exception) c : e;
		}
	}
}
