package SeldaLor;

/** An OpenPGP error with its numeric code (see PgpUtil.getErrorMessage). */
public class PgpException extends WrappedException {
	public PgpException(int code, String message) {
		super(code, message);
	}

	public PgpException(Throwable cause, int code, String message) {
		super(code, message);
		// initCause attaches the cause after the code and message are set.
		initCause(cause);
	}

	public static String describe(Throwable t) {
		return WrappedException.describe(t);
	}
}
