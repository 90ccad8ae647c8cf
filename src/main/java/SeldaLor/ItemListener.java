/*
 * Callback contract that receives one item per call, with its identifiers, naming, level, group
 * flag and column width.
 */
package SeldaLor;

interface ItemListener
{
  void onItem(
    int stringId,
    String category,
    int extension,
    String path,
    String name,
    String symbol,
    String longName,
    int level,
    int isGroup,
    int columnsWidth);
}
