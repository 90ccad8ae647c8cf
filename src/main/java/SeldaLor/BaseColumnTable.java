/*
 * A base for SQL query nodes that also act as defined tables. The parser context is stored both
 * through setParserContext and in its own field, which getConfiguration returns. Subclasses supply
 * the table definition.
 */
package SeldaLor;

public abstract class BaseColumnTable
  extends SqlQueryNode
  implements SqlNode, DefinedTable
{
  ParserContext configuration;

  public BaseColumnTable(String nodeType, SqlNode node, ParserContext parser)
  {
    super(nodeType, node);
    setParserContext(parser);
    this.configuration = parser;
  }

  @Override
  protected Column createColumnMetadata(int index, int tableType)
  {
    // A null label becomes empty text, so the column's name and label are never null. Schema and
    // catalog are always empty.
    String label = getLabel();
    if (label == null)
    {
      label = "";
    }
    
    return new SeldaLor.BasicColumn(index, "", "", label, label, getSqlType(), getTypeName(), 16, 0, 1, 0, 0, false, false, false, true, true, false, false, null, null, null);
  }

  @Override
  public ParserContext getConfiguration()
  {
    return this.configuration;
  }
  
  @Override
  public abstract TableDefinition getTableDefinition();
}
