package SeldaLor;

/**
 * A table reference that knows the parser context it was built with and the table's definition.
 */
public interface DefinedTable {
	/**
	 * The context in effect when this reference was parsed.
	 */
	ParserContext getConfiguration();

	TableDefinition getTableDefinition();
}
