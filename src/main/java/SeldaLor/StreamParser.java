package SeldaLor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes fed in pieces to characters and hands them to a StreamListener; a character
 * split between two pieces is kept until the rest of it comes. The charset is the listener's
 * (getEncoding), else the one named here ("UTF8" is UTF-8).
 */
public class StreamParser {
    private final CharsetDecoder decoder;
    private final StreamListener listener;
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public StreamParser(String charset, StreamListener listener) {
        this.listener = listener;
        String name = listener.getEncoding() != null ? listener.getEncoding() : charset;
        Charset cs = name == null || name.equalsIgnoreCase("UTF8") ? java.nio.charset.StandardCharsets.UTF_8 : Charset.forName(name);
        decoder = cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public void feed(byte[] data, int offset, int length) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
        in.put(pending).put(data, offset, length).flip();
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        decoder.decode(in, out, false);
        pending = ByteBuffer.allocate(in.remaining()).put(in);
        pending.flip();
        out.flip();
        if (out.remaining() > 0) {
            listener.onCharacters(out.array(), 0, out.remaining());
        }
    }
}
