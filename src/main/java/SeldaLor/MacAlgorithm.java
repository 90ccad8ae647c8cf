package SeldaLor;

/**
 * A keyed (or, without a key, plain) message digest that TlsPrf chains in its P_hash expansion.
 */
public interface MacAlgorithm {

	/** Length of one output of compute, in bits. */
	int getMacLengthBits();

	/** The MAC (or digest) of the whole input. */
	byte[] compute(byte[] data);
}
