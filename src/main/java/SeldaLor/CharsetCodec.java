package SeldaLor;

import java.nio.charset.Charset;

/** Turns the bytes of a text transfer into text in one charset. */
public class CharsetCodec {
    private final Charset charset;

    public CharsetCodec(String charset) {
        // Charset.forName throws on an unknown or illegal name, so a bad charset fails here, not
        // at decode.
        this.charset = Charset.forName(charset);
    }

    public String decode(byte[] data) { return new String(data, charset); }
}
