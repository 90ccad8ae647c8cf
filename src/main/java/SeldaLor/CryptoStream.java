package SeldaLor;

import java.util.Locale;

/** Base of the streams that encrypt what they read from input or write to output. */
public class CryptoStream {
	protected final Object input;
	protected final Object output;

	public CryptoStream(Object input, Object output) {
		this.input = input;
		this.output = output;
	}

	/** Whether an algorithm name is the expected one, ignoring case, hyphens and underscores. */
	protected boolean nameMatches(String name, String expected) {
		// A null name never matches. The expected name must not be null.
		return name != null && normalize(name).equals(normalize(expected));
	}

	private static String normalize(String s) {
		// For example, "aes-256_cbc" becomes AES256CBC.
		return s.replace("-", "").replace("_", "").trim().toUpperCase(Locale.ROOT);
	}
}
