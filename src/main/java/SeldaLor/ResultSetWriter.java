package SeldaLor;

import java.nio.charset.Charset;

/**
 * Writes a text result set to a writer context: the column count, one definition per column, EOF,
 * the rows as length-encoded strings (NULL as 0xFB), EOF. For COM_FIELD_LIST only the column
 * definitions and the closing EOF are written.
 */
final class ResultSetWriter {
  private final WriterContext context;
  private final Charset charset;

  ResultSetWriter(WriterContext context) {
    this.context = context;
    this.charset = context.getOptions();
  }

  void writeColumnCount(int count) {
    write(new PacketBuffer().lenenc(count));
  }

  /** A column definition (protocol 4.1); fieldList adds the default-value field COM_FIELD_LIST carries. */
  void writeColumn(String schema, String table, String name, int type, long length, boolean fieldList) {
    // Protocol 4.1 fields in order: catalog "def", schema, table and original table, name and
    // original name, then 0x0C (the length of the fixed fields that follow: charset, length, type,
    // flags, decimals and a filler).
    PacketBuffer p = new PacketBuffer()
        .lenencString("def", charset)
        .lenencString(schema == null ? "" : schema, charset)
        .lenencString(table == null ? "" : table, charset)
        .lenencString(table == null ? "" : table, charset)
        .lenencString(name, charset)
        .lenencString(name, charset)
        .int1(0x0C)
        .int2(MySqlProtocol.UTF8MB4_GENERAL_CI)
        .int4(length)
        .int1(type)
        .int2(0)
        .int1(0)
        .int2(0);
    if (fieldList) {
      p.lenencString(null, charset);
    }
    write(p);
  }

  void writeRow(String[] values) {
    PacketBuffer p = new PacketBuffer();
    for (String v : values) {
      p.lenencString(v, charset);
    }
    write(p);
  }

  void writeEof(boolean hasMore) {
    int status = MySqlProtocol.SERVER_STATUS_AUTOCOMMIT | (hasMore ? MySqlProtocol.SERVER_MORE_RESULTS_EXISTS : 0);
    PacketBuffer p = new PacketBuffer().int1(0xFE);
    // Only a protocol 4.1 client gets the warning count and the status. An older client gets the
    // 0xFE byte alone.
    if ((context.getFormat() & MySqlProtocol.CLIENT_PROTOCOL_41) != 0) {
      p.int2(0).int2(status);
    }
    write(p);
  }

  private void write(PacketBuffer p) {
    context.getOutput().write(p);
  }
}
