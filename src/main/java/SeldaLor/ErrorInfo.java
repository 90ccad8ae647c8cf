package SeldaLor;

import java.nio.charset.Charset;

/**
 * An ERR packet: error code, SQL state and message.
 */
public class ErrorInfo implements BinarySource {
  public static final ErrorInfo SYNTAX_ERROR = new ErrorInfo(1064, "42000", "You have an error in your SQL syntax.");
  public static final ErrorInfo UNKNOWN_DATABASE = new ErrorInfo(1049, "42000", "Unknown database.");
  /** A statement or database the user has no grant for. */
  public static final ErrorInfo ACCESS_DENIED = new ErrorInfo(1044, "42000", "Access denied.");
  /** A wrong user name or password at login. */
  public static final ErrorInfo LOGIN_DENIED = new ErrorInfo(1045, "28000", "Access denied.");
  public static final ErrorInfo TOO_MANY_CONNECTIONS = new ErrorInfo(1040, "08004", "Too many connections");
  public static final ErrorInfo UNKNOWN_COMMAND = new ErrorInfo(1047, "08S01", "Unknown command");
  public static final ErrorInfo HANDSHAKE_ERROR = new ErrorInfo(1043, "08S01", "Bad handshake");
  public static final ErrorInfo GENERAL_ERROR = new ErrorInfo(1105, "HY000", "Unknown error");

  private final int code;
  private final String state;
  private final String message;

  public ErrorInfo(int code, String state, String message) {
    this.code = code;
    this.state = state;
    this.message = message;
  }

  /** This error's code and state with another message. */
  public ErrorInfo of(String text) {
    // The code and state stay, so GENERAL_ERROR.of(text) still answers 1105 and HY000.
    return new ErrorInfo(code, state, text);
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public byte[] encode(int capabilities, Charset charset) {
    // 0xFF first marks an ERR packet; the code follows in two bytes, so it must not exceed 65535.
    PacketBuffer p = new PacketBuffer().int1(0xFF).int2(code);
    // Only 4.1 clients get the '#' marker and the five-character SQL state, e.g. "#42000" for
    // SYNTAX_ERROR.
    if ((capabilities & MySqlProtocol.CLIENT_PROTOCOL_41) != 0) {
      p.fixed("#", charset).fixed(state, charset);
    }
    // A null message is sent as empty text.
    return p.fixed(message == null ? "" : message, charset).toByteArray();
  }
}
