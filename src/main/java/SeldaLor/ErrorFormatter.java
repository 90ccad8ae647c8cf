package SeldaLor;

/**
 * The log line of a statement that could not be parsed: the parser's message and, when one is
 * given, the cause it wraps.
 */
final class ErrorFormatter {
  private ErrorFormatter() {
  }

  static String format(Exception error) {
    String message = PlatformUtil.getErrorMessage(error);
    Throwable cause = error.getCause();
    // The cause is added only when it is another throwable whose message the text does not already
    // hold.
    if (cause != null && cause != error && cause.getMessage() != null && !message.contains(cause.getMessage())) {
      message += " (" + cause.getMessage() + ")";
    }
    return "Syntax error: " + message;
  }
}
