package SeldaLor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Turns the results a command handler writes (MySQL protocol 4.1 payloads: OK, ERR, and text
 * result sets of column count, definitions, EOF, rows, EOF) into TDS tokens on a TDS channel:
 * OK becomes DONE with the affected rows, ERR an ERROR token and DONE with the error bit, a result
 * set COLMETADATA, one ROW per row and DONE with the row count. Each DONE is held until the next
 * result shows whether more follow. Integer columns go as BIGINT, floating point ones as FLOAT,
 * everything else as NVARCHAR text.
 */
final class TdsResultWriter implements Consumer<byte[]> {
  private static final Charset UCS2 = StandardCharsets.UTF_16LE;
  /**
   * Flag bits of a MySQL column definition.
   */
  private static final int MYSQL_NOT_NULL = 0x01;
  private static final int MYSQL_UNSIGNED = 0x20;

  private final TdsChannel channel;
  private SessionState state;
  private String serverName = "";
  private int version = TdsProtocol.TDS_7_4;
  private String database;

  /** The columns of the result set being read; null between results. */
  private List<int[]> columns;
  private List<String> names;
  /**
   * Once this many definitions are read, what follows is EOF, then rows.
   */
  private int expectedColumns;
  private boolean inRows;
  private long rows;
  /** The DONE status and count held back; status -1 when none is held. */
  private int heldStatus = -1;
  private long heldCount;

  TdsResultWriter(TdsChannel channel) {
    this.channel = channel;
  }

  /** What the login settled: the session whose database changes are announced, the server's name and the TDS version. */
  void setup(SessionState state, String serverName, int version) {
    this.state = state;
    this.serverName = serverName;
    this.version = version;
  }

  /** The database the client was last told of; a change is announced with ENVCHANGE. */
  void setDatabase(String database) {
    this.database = database;
  }

  @Override
  public void accept(byte[] payload) {
    try {
      take(payload);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void take(byte[] p) throws IOException {
    PacketReader r = new PacketReader(p);
    // An empty payload gives -1; outside a result set it is ignored.
    int first = p.length == 0 ? -1 : p[0] & 0xFF;
    // 0xFE starts an EOF packet only when the payload has fewer than 9 bytes; a longer one starts
    // with a length-encoded number.
    boolean eof = first == 0xFE && p.length < 9;
    if (first == 0xFF) {
      r.int1();
      int code = r.int2();
      String message = r.rest(StandardCharsets.UTF_8);
      // "#" plus a five-character SQL state comes first: "#42000Bad" becomes "Bad".
      if (message.startsWith("#") && message.length() >= 6) {
        message = message.substring(6);
      }
      // An error is another result, so the held DONE goes out with MORE first; any result set
      // being read is then given up.
      release(true);
      columns = null;
      inRows = false;
      write(error(code, message));
      hold(TdsProtocol.DONE_ERROR, 0);
    } else if (columns == null) {
      if (first == 0x00 && !eof) {
        r.int1();
        long affected = r.lenenc();
        release(true);
        announceDatabase();
        // With no affected rows the DONE has no count bit.
        hold(affected > 0 ? TdsProtocol.DONE_COUNT : TdsProtocol.DONE_FINAL, affected);
      } else if (!eof && first >= 0) {
        release(true);
        expectedColumns = (int) r.lenenc();
        columns = new ArrayList<>();
        names = new ArrayList<>();
        inRows = false;
        rows = 0;
      }
    } else if (columns.size() < expectedColumns) {
      // A 4.1 column definition: catalog, schema, table and original table are skipped, then comes
      // the name, the original name is skipped, then the fixed fields' length, charset, length,
      // type and flags.
      for (int i = 0; i < 4; i++) {
        r.bytes((int) r.lenenc());
      }
      names.add(new String(r.bytes((int) r.lenenc()), StandardCharsets.UTF_8));
      r.bytes((int) r.lenenc());
      r.lenenc();
      r.int2();
      long length = r.int4();
      int type = r.int1();
      int flags = r.int2();
      // Stores the TDS type (negative for NVARCHAR(MAX)) and 1 when the column may be null.
      columns.add(new int[]{tdsType(type, flags, length), (flags & MYSQL_NOT_NULL) == 0 ? 1 : 0});
    } else if (!inRows) {
      // Before the first EOF, anything but EOF is ignored.
      if (eof) {
        write(columnMetadata());
        inRows = true;
      }
    } else if (eof) {
      columns = null;
      inRows = false;
      hold(TdsProtocol.DONE_COUNT, rows);
    } else {
      write(row(r));
      rows++;
    }
  }

  /** Sends the DONE held back, with the MORE bit when another result follows. */
  private void release(boolean more) throws IOException {
    if (heldStatus >= 0) {
      write(done(heldStatus | (more ? TdsProtocol.DONE_MORE : 0), heldCount));
      heldStatus = -1;
    }
  }

  private void hold(int status, long count) {
    heldStatus = status;
    heldCount = count;
  }

  /** Ends the answer to a batch: the last DONE (a plain one when nothing was written) and the last packet. */
  void finish() throws IOException {
    // Nothing held means either no result, which gets a plain DONE, or a result set cut off before
    // its end, which gets DONE_ERROR.
    if (heldStatus < 0) {
      announceDatabase();
      hold(columns != null ? TdsProtocol.DONE_ERROR : TdsProtocol.DONE_FINAL, 0);
    }
    columns = null;
    inRows = false;
    release(false);
    channel.end();
  }

  private void announceDatabase() throws IOException {
    String current = state == null || state.currentDatabase == null ? null : state.currentDatabase.getName();
    // Announced only on a change; with no previous database the old value goes as "".
    if (current != null && !current.equals(database)) {
      write(envChange(TdsProtocol.ENV_DATABASE, current, PlatformUtil.coalesce(database, "")));
      database = current;
    }
  }

  private void write(PacketBuffer token) throws IOException {
    channel.write(token.toByteArray());
  }

  /** {TDS type, its length in bytes (0xFFFF: NVARCHAR(MAX))}. */
  private int tdsType(int mysqlType, int flags, long length) {
    switch (mysqlType) {
      // MySQL TINY, SHORT, LONG, INT24 and YEAR.
      case 0x01: case 0x02: case 0x03: case 0x09: case 0x0D:
        return TdsProtocol.TYPE_INTN;
      case 0x08:
        // An unsigned LONGLONG may not fit in a signed 64-bit value, so it goes as text.
        return (flags & MYSQL_UNSIGNED) != 0 ? nvarchar(length) : TdsProtocol.TYPE_INTN;
      case 0x04: case 0x05:
        return TdsProtocol.TYPE_FLTN;
      default:
        return nvarchar(length);
    }
  }

  /** NVARCHAR(4000), or NVARCHAR(MAX) from TDS 7.2 on for columns declared longer. */
  private int nvarchar(long length) {
    // From 7.2 on, a declared length of 0 or less also gives MAX. Before 7.2, rows cut text at
    // 4000 characters.
    boolean max = TdsProtocol.atLeast(version, TdsProtocol.TDS_7_2) && (length > TdsProtocol.NVARCHAR_MAX_CHARS || length <= 0);
    return max ? -TdsProtocol.TYPE_NVARCHAR : TdsProtocol.TYPE_NVARCHAR;
  }

  private PacketBuffer columnMetadata() {
    PacketBuffer t = new PacketBuffer().int1(TdsProtocol.TOKEN_COLMETADATA).int2(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      int type = columns.get(i)[0];
      if (TdsProtocol.atLeast(version, TdsProtocol.TDS_7_2)) {
        // UserType takes 4 bytes from 7.2 on, 2 before.
        t.int4(0);
      } else {
        t.int2(0);
      }
      // Flags: 1 when the column is nullable.
      t.int2(columns.get(i)[1]);
      t.int1(Math.abs(type));
      if (type == TdsProtocol.TYPE_INTN || type == TdsProtocol.TYPE_FLTN) {
        // Both are declared 8 bytes wide, which makes them BIGINT and FLOAT.
        t.int1(8);
      } else {
        // Declared in bytes: 8000 for 4000 UCS-2 characters, or 0xFFFF for MAX.
        t.int2(type < 0 ? TdsProtocol.PLP_MAX : TdsProtocol.NVARCHAR_MAX_CHARS * 2);
        if (TdsProtocol.atLeast(version, TdsProtocol.TDS_7_1)) {
          t.bytes(TdsProtocol.COLLATION);
        }
      }
      bVarchar(t, names.get(i));
    }
    return t;
  }

  private PacketBuffer row(PacketReader r) {
    PacketBuffer t = new PacketBuffer().int1(TdsProtocol.TOKEN_ROW);
    for (int[] column : columns) {
      // 0xFB marks NULL in a text row; that one byte is consumed next.
      String value = r.peek() == 0xFB ? null : new String(r.bytes((int) r.lenenc()), StandardCharsets.UTF_8);
      if (value == null) {
        r.int1();
      }
      int type = column[0];
      if (type == TdsProtocol.TYPE_INTN || type == TdsProtocol.TYPE_FLTN) {
        if (value == null) {
          // Length 0 is NULL for INTN and FLTN.
          t.int1(0);
        } else {
          long bits = type == TdsProtocol.TYPE_INTN ? Long.parseLong(value.trim()) : Double.doubleToLongBits(Double.parseDouble(value.trim()));
          // The low 32 bits go first, then the high ones.
          t.int1(8).int4(bits).int4(bits >>> 32);
        }
      } else if (type < 0) {
        if (value == null) {
          // 8 bytes of all ones: the PLP NULL length.
          t.int4(-1).int4(-1);
        } else {
          byte[] text = value.getBytes(UCS2);
          // Total length in 8 bytes, one chunk with its 4-byte length, then the 0 terminator. "ab"
          // gives total 4, chunk 4, text, 0; "" gives total 0 and the terminator only.
          t.int4(text.length).int4(0);
          if (text.length > 0) {
            t.int4(text.length).bytes(text);
          }
          t.int4(0);
        }
      } else if (value == null) {
        // 0xFFFF is the NVARCHAR NULL length.
        t.int2(0xFFFF);
      } else {
        // Cut so the text fits in the 8000 bytes declared in COLMETADATA.
        if (value.length() > TdsProtocol.NVARCHAR_MAX_CHARS) {
          value = value.substring(0, TdsProtocol.NVARCHAR_MAX_CHARS);
        }
        byte[] text = value.getBytes(UCS2);
        t.int2(text.length).bytes(text);
      }
    }
    return t;
  }

  PacketBuffer done(int status, long count) {
    // Status, current command 0, then a count that is 8 bytes wide from 7.2 on and 4 before.
    PacketBuffer t = new PacketBuffer().int1(TdsProtocol.TOKEN_DONE).int2(status).int2(0).int4(count);
    return TdsProtocol.atLeast(version, TdsProtocol.TDS_7_2) ? t.int4(count >>> 32) : t;
  }

  /** An ERROR token for a server error code, numbered as TDS clients know it. */
  PacketBuffer error(int mysqlCode, String message) {
    int[] number = TdsProtocol.errorNumber(mysqlCode);
    // Number, state 1, then class.
    PacketBuffer body = new PacketBuffer().int4(number[0]).int1(1).int1(number[1]);
    String text = message == null ? "" : message;
    // The message's length is counted in characters.
    body.int2(text.length()).fixed(text, UCS2);
    bVarchar(body, serverName);
    // Empty procedure name, then line number 1, 4 bytes wide from 7.2 on.
    bVarchar(body, "");
    if (TdsProtocol.atLeast(version, TdsProtocol.TDS_7_2)) {
      body.int4(1);
    } else {
      body.int2(1);
    }
    return new PacketBuffer().int1(TdsProtocol.TOKEN_ERROR).int2(body.size()).bytes(body.toByteArray());
  }

  /** An ENVCHANGE token whose new and old values are B_VARCHAR text. */
  static PacketBuffer envChange(int type, String newValue, String oldValue) {
    PacketBuffer body = new PacketBuffer().int1(type);
    bVarchar(body, newValue);
    bVarchar(body, oldValue);
    return new PacketBuffer().int1(TdsProtocol.TOKEN_ENVCHANGE).int2(body.size()).bytes(body.toByteArray());
  }

  /** A B_VARCHAR: the length in characters as one byte, then UCS-2 text (cut at 255 characters). */
  static PacketBuffer bVarchar(PacketBuffer t, String s) {
    // The length byte counts UTF-16 units and can hold at most 255.
    String text = s == null ? "" : s.length() > 255 ? s.substring(0, 255) : s;
    return t.int1(text.length()).fixed(text, UCS2);
  }
}
