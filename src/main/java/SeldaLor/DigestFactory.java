package SeldaLor;

/** Creates digest engines by name (MD5, SHA1, SHA256, SHA384, SHA512, also with a hyphen). */
public class DigestFactory {
	public static DigestEngine getEngine(String algorithm) throws ODataDriverException {
		// Each call makes a new engine. Engines keep state, so one engine should not be shared
		// between uses.
		return new DigestEngine(algorithm);
	}
}
