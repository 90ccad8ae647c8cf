package SeldaLor;

/**
 * Receives column-level events in start, content and end order for each column.
 */
public interface ColumnEventListener {

   void onColumnStart(String name, int index);

   void onColumnEnd(String name, int index);

   void onText(String text);

   void onColumnSize(String name, int size);

   void onColumnType(String name, int type);

   void onAttribute(String name, String value);

   void onNumericColumn(String name, String type, String label, String format, double value, boolean flag);
}
