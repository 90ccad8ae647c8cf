package SeldaLor;

import com.twitter.hpack.Decoder;

/**
 * The HPACK decoding context of one HTTP/2 connection (RFC 7541): the dynamic table persists
 * across the header blocks it decodes.
 */
public class CipherKey {
	private final Decoder decoder;

	public CipherKey() {
		// 4096 bytes is the HPACK default dynamic table size.
		this(16384, 4096);
	}

	public CipherKey(int maxHeaderListSize, int maxHeaderTableSize) {
		decoder = new Decoder(maxHeaderListSize, maxHeaderTableSize);
	}

	Decoder getDecoder() {
		return decoder;
	}
}
