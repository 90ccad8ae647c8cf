/*
 * Maps a public-key algorithm name, compared in upper case, to a new engine; RSA is the only name
 * accepted, and any other throws AlgorithmException.
 */
package SeldaLor;

import java.util.Locale;

/** Public-key engines by name. */
public class AlgorithmRegistry {
	public static Object getInstance(String name) throws AlgorithmException {
		if ("RSA".equals(name.toUpperCase(Locale.ROOT))) {
			return new RsaEngine();
		}
		throw new AlgorithmException("Unknown public-key algorithm: " + name);
	}
}
