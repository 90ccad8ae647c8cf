/*
 * Holds the position and name of the id, batch and operation columns.
 */
package SeldaLor;

class ColumnSpec extends StructBase {
  public int idIndex;
  public int batchIndex;
  public int operationIndex;

  public String idName;
  public String batchName;
  public String operationName;

  public ColumnSpec() {
    super(2);
  }
}
