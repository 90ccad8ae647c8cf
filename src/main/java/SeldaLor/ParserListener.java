package SeldaLor;

/** A receiver of the parser's events, as ParserOptions forwards them. */
public interface ParserListener extends ParserCallback {
}
