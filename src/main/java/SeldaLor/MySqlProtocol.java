package SeldaLor;

/**
 * Numbers of the MySQL client/server protocol: capability flags, status flags, commands and the
 * column types used in result sets.
 */
final class MySqlProtocol {
  /**
   * Each capability constant is a single bit, and they are ORed together into the capability
   * field.
   */
  static final int CLIENT_LONG_PASSWORD = 0x1;
  static final int CLIENT_FOUND_ROWS = 0x2;
  static final int CLIENT_LONG_FLAG = 0x4;
  static final int CLIENT_CONNECT_WITH_DB = 0x8;
  static final int CLIENT_PROTOCOL_41 = 0x200;
  static final int CLIENT_SSL = 0x800;
  static final int CLIENT_TRANSACTIONS = 0x2000;
  static final int CLIENT_SECURE_CONNECTION = 0x8000;
  static final int CLIENT_MULTI_STATEMENTS = 0x10000;
  static final int CLIENT_MULTI_RESULTS = 0x20000;
  static final int CLIENT_PLUGIN_AUTH = 0x80000;
  static final int CLIENT_PLUGIN_AUTH_LENENC_DATA = 0x200000;

  /**
   * These are status bits, tested with AND against the status field.
   */
  static final int SERVER_STATUS_AUTOCOMMIT = 0x2;
  static final int SERVER_MORE_RESULTS_EXISTS = 0x8;

  static final int COM_QUIT = 0x01;
  static final int COM_INIT_DB = 0x02;
  static final int COM_QUERY = 0x03;
  static final int COM_FIELD_LIST = 0x04;
  static final int COM_PING = 0x0E;

  /** utf8mb4_general_ci, the collation the server announces and answers in. */
  static final int UTF8MB4_GENERAL_CI = 45;

  static final int TYPE_VAR_STRING = 0xFD;

  static final String NATIVE_PASSWORD = "mysql_native_password";

  private MySqlProtocol() {
  }
}
