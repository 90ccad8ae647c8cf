package SeldaLor;

/**
 * Kinds of SQL tokens.
 */
public enum TokenType {
	/**
	 * End is always the last token a reader holds. Comment is used only for conditional comments.
	 */
	Identifier, Str, Number, Open, Close, Comment, Operator, Comma, Separator, Parameter, End;
}
