package SeldaLor;

/** Process-wide crypto switches. */
public class CryptoSettings {
	/** When set, key derivations go through the FIPS provider or are refused. */
	public static boolean fipsMode = false;
}
