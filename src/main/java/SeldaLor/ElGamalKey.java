package SeldaLor;

/** An ElGamal key (p, g, y public; x private), unsigned big-endian integers. */
public class ElGamalKey {
	/**
	 * The values are unsigned, so read them with new BigInteger(1, p).
	 */
	public byte[] p;
	public byte[] g;
	public byte[] y;
	public byte[] x;
}
