package SeldaLor;

/**
 * Bit sets become the number their bits make.
 */
public class BitHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof java.util.BitSet;
	}

	@Override
	public Object handle(Object value) throws Exception {
		long[] words = ((java.util.BitSet) value).toLongArray();
		// Only bits 0 to 63 count; bits 0 and 2 give 5, and an empty set gives 0.
		return words.length == 0 ? 0L : words[0];
	}
}
