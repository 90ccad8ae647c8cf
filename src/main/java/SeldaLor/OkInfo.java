/*
 * Holds the values of an OK packet and encodes them: a 0x00 header byte, affected rows and last
 * insert id written with lenenc, then status and warnings as the client's capabilities allow, then
 * the message.
 */
package SeldaLor;

import java.nio.charset.Charset;

/**
 * The content of an OK packet: affected rows, last insert id, warnings and an info message.
 */
public class OkInfo {
  final long affectedRows;
  final long lastInsertId;
  final int warnings;
  final String message;

  public OkInfo(long affectedRows) {
    this(affectedRows, 0, 0, null);
  }

  public OkInfo(long affectedRows, long lastInsertId, int warnings, String message) {
    this.affectedRows = affectedRows;
    this.lastInsertId = lastInsertId;
    this.warnings = warnings;
    this.message = message;
  }

  byte[] encode(int capabilities, int status, Charset charset) {
    PacketBuffer p = new PacketBuffer().int1(0x00).lenenc(affectedRows).lenenc(lastInsertId);
    // Protocol 4.1 clients get status and warning count, older transactional clients only the
    // status, any others neither.
    if ((capabilities & MySqlProtocol.CLIENT_PROTOCOL_41) != 0) {
      p.int2(status).int2(warnings);
    } else if ((capabilities & MySqlProtocol.CLIENT_TRANSACTIONS) != 0) {
      p.int2(status);
    }
    if (message != null) {
      p.fixed(message, charset);
    }
    return p.toByteArray();
  }
}
