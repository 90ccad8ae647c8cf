package SeldaLor;

import java.util.regex.Pattern;

/**
 * The node names a record filter selects: one or more patterns separated by '|', where '*'
 * stands for any run of characters and '?' for one character; matching ignores case.
 */
public class FilterDefinition {
	private final String text;
	private final Pattern pattern;

	public FilterDefinition(String text) {
		this.text = text;
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps empty parts, so "a|" also accepts an empty name.
		for (String part : text.split("\\|", -1)) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			StringBuilder literal = new StringBuilder();
			sb.append("(?:");
			// Each part is trimmed, so spaces around '|' are ignored.
			for (char c : part.trim().toCharArray()) {
				if (c == '*' || c == '?') {
					if (literal.length() > 0) {
						// Literal runs are quoted so that characters such as '.' or '+' match only
						// themselves.
						sb.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					sb.append(c == '*' ? ".*" : ".");
				} else {
					literal.append(c);
				}
			}
			if (literal.length() > 0) {
				sb.append(Pattern.quote(literal.toString()));
			}
			sb.append(')');
		}
		// DOTALL lets '*' and '?' match line breaks too.
		this.pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public String getText() {
		return text;
	}

	public boolean matches(String name) {
		return name != null && pattern.matcher(name).matches();
	}
}
