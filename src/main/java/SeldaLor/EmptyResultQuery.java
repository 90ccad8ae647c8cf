/*
 * A query that does no work: execute returns a ResultTable with catalog metadata and null rows,
 * and reset and close do nothing.
 */
package SeldaLor;

final class EmptyResultQuery
  extends QueryBase
{
  public EmptyResultQuery(Column[] catalog)
  {
    super(null, catalog);
  }
  
  @Override
  public void reset() {}
  
  @Override
  public Table execute()
    throws Exception
  {
    return new ResultTable(metadata, null, options);
  }
  
  @Override
  public void close()
    throws Exception
  {}
}
