/*
 * Turns byte buffers and input streams into plain byte arrays; accepts picks which values this
 * handler converts.
 */
package SeldaLor;

/**
 * Byte buffers and streams become byte arrays.
 */
public class BinaryHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof java.nio.ByteBuffer || value instanceof java.io.InputStream;
	}

	@Override
	public Object handle(Object value) throws Exception {
		if (value instanceof java.nio.ByteBuffer) {
			// The duplicate has its own position, so the caller's buffer is left unmoved; limit 10
			// at position 4 gives 6 bytes.
			java.nio.ByteBuffer b = ((java.nio.ByteBuffer) value).duplicate();
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);
			return bytes;
		}
		return ((java.io.InputStream) value).readAllBytes();
	}
}
