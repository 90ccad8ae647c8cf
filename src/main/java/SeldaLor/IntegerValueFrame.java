/*
 * A ValueFrame over two values whose type is set once construction finishes.
 */
package SeldaLor;

public class IntegerValueFrame extends ValueFrame {

	public IntegerValueFrame(Object val1, Object val2) {
		super(val1, val2);

		setType(1);
	}

}
