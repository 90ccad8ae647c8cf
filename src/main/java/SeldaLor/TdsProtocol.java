package SeldaLor;

/**
 * Numbers of the TDS protocol (versions 7.0 to 7.4): packet types and status, PRELOGIN options,
 * tokens, DONE status bits, ENVCHANGE types and the data types results are sent in; and how the
 * server's (MySQL-numbered) errors are numbered for TDS clients.
 */
final class TdsProtocol {
  static final int PACKET_SQL_BATCH = 0x01;
  static final int PACKET_RPC = 0x03;
  static final int PACKET_RESULT = 0x04;
  static final int PACKET_ATTENTION = 0x06;
  static final int PACKET_LOGIN7 = 0x10;
  static final int PACKET_PRELOGIN = 0x12;
  static final int STATUS_EOM = 0x01;
  /**
   * Every packet length includes these 8 bytes.
   */
  static final int HEADER_LENGTH = 8;
  static final int DEFAULT_PACKET_SIZE = 4096;
  static final int MIN_PACKET_SIZE = 512;
  /**
   * The login's packet size is clamped to this range; 0 there means DEFAULT_PACKET_SIZE.
   */
  static final int MAX_PACKET_SIZE = 32767;

  static final int PRELOGIN_VERSION = 0x00;
  static final int PRELOGIN_ENCRYPTION = 0x01;
  static final int PRELOGIN_INSTOPT = 0x02;
  static final int PRELOGIN_MARS = 0x04;
  static final int PRELOGIN_TERMINATOR = 0xFF;
  static final int ENCRYPT_OFF = 0x00;
  static final int ENCRYPT_ON = 0x01;
  static final int ENCRYPT_NOT_SUP = 0x02;
  static final int ENCRYPT_REQ = 0x03;

  /**
   * As LOGIN7 sends them, read little-endian; the high byte carries the major and minor version.
   */
  static final int TDS_7_0 = 0x70000000;
  static final int TDS_7_1 = 0x71000001;
  static final int TDS_7_2 = 0x72090002;
  static final int TDS_7_4 = 0x74000004;

  /** LOGIN7 OptionFlags2: the client logs in with integrated (SSPI) security. */
  static final int LOGIN_INTEGRATED_SECURITY = 0x80;

  static final int TOKEN_COLMETADATA = 0x81;
  static final int TOKEN_ERROR = 0xAA;
  static final int TOKEN_LOGINACK = 0xAD;
  static final int TOKEN_ROW = 0xD1;
  static final int TOKEN_ENVCHANGE = 0xE3;
  static final int TOKEN_DONE = 0xFD;

  static final int DONE_FINAL = 0x00;
  static final int DONE_MORE = 0x01;
  static final int DONE_ERROR = 0x02;
  static final int DONE_COUNT = 0x10;
  static final int DONE_ATTN = 0x20;

  static final int ENV_DATABASE = 1;
  static final int ENV_PACKET_SIZE = 4;
  static final int ENV_COLLATION = 7;

  static final int TYPE_INTN = 0x26;
  static final int TYPE_FLTN = 0x6D;
  static final int TYPE_NVARCHAR = 0xE7;
  /** The longest NVARCHAR(n) in characters; longer text goes as NVARCHAR(MAX) from TDS 7.2 on. */
  static final int NVARCHAR_MAX_CHARS = 4000;
  /**
   * As the declared maximum length in COLMETADATA, this marks NVARCHAR(MAX).
   */
  static final int PLP_MAX = 0xFFFF;
  /** The collation of text columns and the connection: LCID 0x0409, case-insensitive, sort id 52. */
  static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
  static final int LOGIN_SQL_INTERFACE = 1;

  /** The program version reported to TDS clients: one of TDS 7.4's generation. */
  static final String SERVER_VERSION = "12.0.2000";

  /** Error numbers TDS clients know for the server's error codes: {MySQL code, number, class}. */
  private static final int[][] ERRORS = {
      {1045, 18456, 14},   // login failed
      {1044, 229, 14},     // permission denied
      {1049, 911, 16},     // database does not exist
      {1064, 102, 15},     // syntax error
      {1040, 17809, 20},   // too many connections
      {1043, 17832, 20},   // bad login packet
      {1047, 17805, 20}};  // unknown request
  /**
   * Codes missing from ERRORS go out as number 50000, class 16.
   */
  private static final int GENERAL_NUMBER = 50000;
  private static final int GENERAL_CLASS = 16;

  /** The TDS error number and class (severity) of a MySQL error code. */
  static int[] errorNumber(int mysqlCode) {
    for (int[] e : ERRORS) {
      if (e[0] == mysqlCode) {
        // A new array on each call, so a caller may change it.
        return new int[]{e[1], e[2]};
      }
    }
    return new int[]{GENERAL_NUMBER, GENERAL_CLASS};
  }

  /** Whether a negotiated version is at least the given one (versions compare by their high byte, then low bytes). */
  static boolean atLeast(int version, int wanted) {
    // Unsigned, so a version with the top bit set counts as higher rather than negative;
    // 0x74000004 is at least 0x72090002.
    return Integer.compareUnsigned(version, wanted) >= 0;
  }

  private TdsProtocol() {
  }
}
