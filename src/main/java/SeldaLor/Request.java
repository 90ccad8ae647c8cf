package SeldaLor;

import java.nio.charset.Charset;

/**
 * One command packet from a client: the command byte and its argument (the SQL of COM_QUERY, the
 * database of COM_INIT_DB, the table of COM_FIELD_LIST).
 */
public class Request {
  /**
   * Indexed by command code, so the order must follow the protocol's numbering: index 3 is
   * COM_QUERY.
   */
  private static final String[] LABELS = {
      "COM_SLEEP", "COM_QUIT", "COM_INIT_DB", "COM_QUERY", "COM_FIELD_LIST", "COM_CREATE_DB",
      "COM_DROP_DB", "COM_REFRESH", "COM_SHUTDOWN", "COM_STATISTICS", "COM_PROCESS_INFO",
      "COM_CONNECT", "COM_PROCESS_KILL", "COM_DEBUG", "COM_PING", "COM_TIME", "COM_DELAYED_INSERT",
      "COM_CHANGE_USER", "COM_BINLOG_DUMP", "COM_TABLE_DUMP", "COM_CONNECT_OUT",
      "COM_REGISTER_SLAVE", "COM_STMT_PREPARE", "COM_STMT_EXECUTE", "COM_STMT_SEND_LONG_DATA",
      "COM_STMT_CLOSE", "COM_STMT_RESET", "COM_SET_OPTION", "COM_STMT_FETCH"};

  private final int command;
  private final String sql;

  public Request(int command, String sql) {
    this.command = command;
    this.sql = sql;
  }

  /** Decodes a command packet; the text after the command byte is read in the given charset. */
  static Request decode(byte[] packet, Charset charset) {
    PacketReader r = new PacketReader(packet);
    // The first byte is the command, and everything after it is the argument.
    int command = r.int1();
    String argument = r.rest(charset);
    if (command == MySqlProtocol.COM_FIELD_LIST) {
      // The table name ends at a NUL; a column wildcard may follow.
      int nul = argument.indexOf('\0');
      // Without a NUL the whole argument is the table name.
      argument = nul < 0 ? argument : argument.substring(0, nul);
    }
    return new Request(command, argument);
  }

  public int getCommand() {
    return command;
  }

  public String getSql() {
    return sql;
  }

  /** The protocol name of a command code, e.g. 3 is COM_QUERY. */
  public static String label(int command) {
    // Codes outside the table still get a label: 40 gives "COM_40" and -1 gives "COM_-1".
    return command >= 0 && command < LABELS.length ? LABELS[command] : "COM_" + command;
  }
}
