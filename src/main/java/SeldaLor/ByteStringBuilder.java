package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Collects bytes and decodes them as a string in a character set (UTF-8 unless one is set). */
public class ByteStringBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Charset charset = StandardCharsets.UTF_8;

    /** Sets the character set by name; a null, empty or unknown name keeps UTF-8. */
    public void setCharset(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        try {
            charset = Charset.forName(name);
        } catch (IllegalArgumentException e) {
            // An unsupported or malformed name falls back to UTF-8 instead of failing.
            charset = StandardCharsets.UTF_8;
        }
    }

    public void append(byte b) {
        bytes.write(b);
    }

    public String getString() {
        // Decodes all bytes so far on each call, so the charset set last applies to earlier bytes
        // too.
        return new String(bytes.toByteArray(), charset);
    }
}
