/*
 * Extends MessageSink with the calls used to write a response: error reports with an SQL state and
 * vendor code, result metadata and rows addressed by index, notices, and an end marker for a
 * packet.
 */
package SeldaLor;

public interface ProtocolWriter extends MessageSink {
    public void writeError(String sqlState, int vendorCode, String message);

    public void writeParameter(String name, String value);

    public void writeColumnCount(int columnCount, String tableName, int stringTypeCode);

    public void writeString(int index, String s);

    public void writeByte(int b);

    public void writeRow(int index, long field1, int field2, byte[] field3, boolean valueCompressed);

    public void writeEnd(int packetIndex);

    public void writeNotice(int index, String message);
}
