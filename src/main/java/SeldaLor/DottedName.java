package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A name of dot-separated parts (catalog.schema.table, table.column); a part may be quoted in
 * brackets, backquotes or double quotes, and then keeps its dots.
 */
public class DottedName {
	private final List<String> parts;

	public DottedName(List<String> parts) {
		this.parts = parts;
	}

	/** Splits the text on the dots outside quotes; an unclosed quote is an error. */
	public static DottedName parse(String text) throws InfoException {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		int i = 0;
		// A null text yields a single empty part.
		while (text != null && i < text.length()) {
			char c = text.charAt(i);
			char close = c == '[' ? ']' : c == '`' ? '`' : c == '"' ? '"' : 0;
			if (close != 0) {
				int j = i + 1;
				while (true) {
					if (j >= text.length()) {
						throw new InfoException("QueryException", MessageFormatter.format("The name '{0}' has an unclosed quote.", text));
					}
					if (text.charAt(j) == close) {
						// A doubled closing quote stands for one quote character: [a]]b] gives
						// a]b.
						if (j + 1 < text.length() && text.charAt(j + 1) == close) {
							part.append(close);
							j += 2;
							continue;
						}
						break;
					}
					part.append(text.charAt(j++));
				}
				i = j + 1;
			} else if (c == '.') {
				// Each part is trimmed as a whole, so spaces at the edges of quoted text are
				// dropped too.
				parts.add(part.toString().trim());
				part.setLength(0);
				i++;
			} else {
				part.append(c);
				i++;
			}
		}
		// The last part is always added, so "a." gives "a" and "", and getName never sees an empty
		// list.
		parts.add(part.toString().trim());
		return new DottedName(parts);
	}

	public List<String> getParts() {
		return parts;
	}

	/** The last part: the name itself. */
	public String getName() {
		return parts.get(parts.size() - 1);
	}
}
