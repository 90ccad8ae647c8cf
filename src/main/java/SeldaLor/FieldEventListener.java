/*
 * Declares callbacks through which a producer passes item positions, item names and field data (as
 * text, bytes or flag arrays) to an implementer. Only signatures are fixed, not order.
 */
package SeldaLor;

public interface FieldEventListener {
  void onItemIndex(int rowIndex, String attributeName);
  void onItem(String category, String itemName);
  void onFieldValue(String sourceName, String fieldName, String dataType, String memberPrefix);
  void onFieldBytes(String category, String value, String fieldName, byte[] dataArray);
  void onFieldFlags(String periodId, String[] flagValues, String yearId, boolean[] columnFlags);
}
