/*
 * Decodes a header block with the decoder of the given context, turning each name and value into
 * ISO-8859-1 text. Decoding errors are rethrown as WrappedException.
 */
package SeldaLor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Decodes an HPACK header block (RFC 7541) into a list of { name, value } pairs. */
public class RecipientParser {
	public static Vector parse(byte[] data, int offset, int length, CipherKey context) {
		Vector<String[]> headers = new Vector<>();
		try {
			context.getDecoder().decode(new ByteArrayInputStream(data, offset, length), (name, value, sensitive) ->
					headers.add(new String[] { new String(name, StandardCharsets.ISO_8859_1),
							new String(value, StandardCharsets.ISO_8859_1) }));
		} catch (IOException | RuntimeException e) {
			throw new WrappedException("Invalid header block: " + WrappedException.describe(e));
		}
		// A true result from endHeaderBlock means the list went over the size limit, so no headers
		// are returned.
		if (context.getDecoder().endHeaderBlock()) {
			throw new WrappedException("Header list exceeds the maximum size.");
		}
		return headers;
	}
}
