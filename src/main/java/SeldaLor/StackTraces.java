package SeldaLor;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders an error with its stack trace and causes as text.
 */
public final class StackTraces {
	private StackTraces() {}

	public static String format(Throwable t) {
		StringWriter out = new StringWriter();
		// Autoflush makes the trace reach the writer before it is read.
		t.printStackTrace(new PrintWriter(out, true));
		return out.toString();
	}
}
