package SeldaLor;

/** Base of the grammar file readers; it gives them the parse helpers. */
abstract class ParserBase extends ParseUtil
{
}
