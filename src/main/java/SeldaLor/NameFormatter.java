package SeldaLor;

/**
 * Writes a dotted name in a driver's quotes: each part in brackets by default.
 */
public class NameFormatter {
	public String format(DottedName name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.getParts()) {
			// Parts are joined by dots with no leading dot. Each part is quoted on its own by
			// quote, which subclasses override for other quotes.
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(quote(part));
		}
		return sb.toString();
	}

	protected String quote(String part) {
		return SqlNames.escape(part);
	}
}
