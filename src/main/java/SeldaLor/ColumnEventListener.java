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

   /** Statistics of one statement run by the remoting server: how long it took and whether it succeeded. */
   void record(String protocol, String database, String version, String user, long milliseconds, boolean success);
}
