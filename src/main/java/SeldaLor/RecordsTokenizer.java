package SeldaLor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Splits a grammar file written in Python syntax into tokens: names (dots allowed), numbers,
 * quoted strings (returned without their quotes) and the one-character punctuation
 * [ ] { } ( ) , : = ; *. Comments run from '#' to the end of the line. At the end of the input
 * nextToken returns an empty token that checkToken reports as missing.
 */
class RecordsTokenizer
{
    /** The token at the end of the input; told from a quoted empty string by identity. */
    private static final String END = new String();

    private final Reader reader;
    /**
     * -2 means nothing is peeked yet. It must differ from -1, which Reader.read returns at the end
     * of input.
     */
    private int peeked = -2;
    /**
     * Counts newlines as they are read, for error messages, starting at 1.
     */
    private int line = 1;

    public RecordsTokenizer(InputStream in)
    {
        // Always UTF-8, whatever the platform's default charset is.
        this.reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private int peek()
    {
        if (peeked == -2)
        {
            try
            {
                peeked = reader.read();
            }
            catch (IOException e)
            {
                throw new WrappedException(e);
            }
        }
        return peeked;
    }

    private int read()
    {
        int c = peek();
        peeked = -2;
        // Counting here rather than in peek means a peeked newline is counted only once.
        if (c == '\n')
        {
            line++;
        }
        return c;
    }

    private void skipBlanks()
    {
        while (true)
        {
            int c = peek();
            if (c == '#')
            {
                // Stops before the newline, which the next pass of the loop reads as whitespace.
                while (c != -1 && c != '\n')
                {
                    read();
                    c = peek();
                }
            }
            else if (c != -1 && Character.isWhitespace(c))
            {
                read();
            }
            else
            {
                return;
            }
        }
    }

    /** True when only blanks and comments are left. */
    public boolean isAtEnd()
    {
        skipBlanks();
        return peek() == -1;
    }

    /** The next token, or the empty end token at the end of the input. */
    public String nextToken()
    {
        skipBlanks();
        int c = read();
        if (c == -1)
        {
            return END;
        }
        if (c == '\'' || c == '"')
        {
            StringBuilder sb = new StringBuilder();
            // Only the opening quote's kind closes the string; the other kind of quote is ordinary
            // text.
            for (int d = read(); d != c; d = read())
            {
                // A string must close on its own line.
                if (d == -1 || d == '\n')
                {
                    throw error("Unterminated string in line " + line + ".");
                }
                if (d == '\\')
                {
                    // A backslash takes the next char as it is, so \n gives n. An escaped newline
                    // is kept and does not end the string.
                    d = read();
                }
                sb.append((char) d);
            }
            return sb.toString();
        }
        // '-' may start a name or number but not continue one. For example, a-b gives the tokens a
        // and -b.
        if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-')
        {
            StringBuilder sb = new StringBuilder().append((char) c);
            // Dots continue a name, so a.b.c is one token.
            for (int d = peek(); d != -1 && (Character.isLetterOrDigit(d) || d == '_' || d == '.'); d = peek())
            {
                sb.append((char) read());
            }
            return sb.toString();
        }
        // Any other char is a one-char token; unknown punctuation is not rejected here.
        return String.valueOf((char) c);
    }

    /** The next token; a missing one is an error naming what was wanted. */
    public String requireNextToken(String what)
    {
        String s = nextToken();
        checkToken(s, what);
        return s;
    }

    public boolean tokenEquals(String a, String b)
    {
        // Compares contents, so END equals a quoted '' here; only checkToken and expect's message
        // tell them apart.
        return a != null && a.equals(b);
    }

    /** Fails when the token is missing (end of input). */
    public void checkToken(String s, String what)
    {
        // Tests identity with END, so a quoted empty string counts as a token that is present.
        if (s == null || s == END)
        {
            throw error("Unexpected end of grammar file in line " + line + ": expected " + what + ".");
        }
    }

    public void expect(String s, String expected)
    {
        if (!tokenEquals(s, expected))
        {
            throw error("Expected '" + expected + "' in line " + line + " but found "
                    + (s == null || s == END ? "the end of the file" : "'" + s + "'") + ".");
        }
    }

    private static WrappedException error(String message)
    {
        return new WrappedException(310, message);
    }

    public void close()
    {
        try
        {
            reader.close();
        }
        catch (IOException e)
        {
            throw new WrappedException(e);
        }
    }
}
