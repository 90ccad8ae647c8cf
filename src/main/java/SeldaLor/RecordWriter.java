/*
 * A callback interface, extending RecordListener, that receives text values by index or name,
 * whole records and rows, and binary data as blocks identified by an id, each written with an
 * offset and a length.
 */
package SeldaLor;

public interface RecordWriter extends RecordListener {
  void setTextAt(int index, String text);

  void setNumericText(String name, int value, String text);

  void setNullableText(int index, String text);

  void setPair(String name, String value);

  void setFlags(String name, boolean[] flags);

  void addRecord(String first, String second, String third, String fourth, String fifth, boolean flag);

  void addIndexed(String name, int index, String value);

  void setTriple(int index, String first, String second);

  void addRow(String first, String second, String third, String fourth, String fifth, String sixth);

  void setNamed(String name, String value);

  void endBlock(int id);

  void writeBlock(int id, long offset, int length, byte[] data);

  void beginBlock(int id);

  void setLabel(int index, String label);
}
