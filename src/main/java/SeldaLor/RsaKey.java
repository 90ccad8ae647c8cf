package SeldaLor;

/** An RSA key; every value is an unsigned big-endian integer. The private fields may be null. */
public class RsaKey {
	/**
	 * Magnitudes: a leading zero byte does not change the value.
	 */
	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] privateExponent;
	public byte[] primeP;
	public byte[] primeQ;
}
