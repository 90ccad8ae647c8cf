package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the rows of the test_decoding output plugin: after the "table schema.name: " header
 * (whose length is given) comes the action and the tuple, e.g.
 * INSERT: id[integer]:1 name[text]:'it''s'. Text values are quoted with doubled quotes, other values
 * are written bare, null as null. An UPDATE may carry the old key before "new-tuple:"; a DELETE
 * carries the old key. Unchanged TOAST values are left out, as their value is not written.
 */
public class TestDecodingParser extends ChangeParser {
	private final int prefixLength;

	public TestDecodingParser(int prefixLength) {
		this.prefixLength = prefixLength;
	}

	@Override
	public List<Change> parse(String data) throws Exception {
		List<Change> changes = new ArrayList<>();
		if (data == null || data.length() <= prefixLength) {
			return changes;
		}
		String text = data.substring(prefixLength);
		int colon = text.indexOf(':');
		String action = colon < 0 ? "" : text.substring(0, colon);
		if (!action.equals(INSERT) && !action.equals(UPDATE) && !action.equals(DELETE)) {
			return changes;
		}
		Change change = new Change(action);
		boolean oldKey = false;
		int i = colon + 1;
		int n = text.length();
		while (true) {
			while (i < n && text.charAt(i) == ' ') {
				i++;
			}
			if (i >= n || text.startsWith("(no-tuple-data)", i)) {
				break;
			}
			if (text.startsWith("old-key:", i)) {
				oldKey = true;
				i += "old-key:".length();
				continue;
			}
			if (text.startsWith("new-tuple:", i)) {
				oldKey = false;
				i += "new-tuple:".length();
				continue;
			}
			// The column name, quoted like an identifier when it needs to be.
			StringBuilder name = new StringBuilder();
			if (text.charAt(i) == '"') {
				i = readQuoted(text, i, '"', name);
			} else {
				int open = text.indexOf('[', i);
				if (open < 0) {
					throw error(data);
				}
				name.append(text, i, open);
				i = open;
			}
			// The type name in brackets; array types end in [] themselves.
			int typeEnd = i < n && text.charAt(i) == '[' ? text.indexOf("]:", i) : -1;
			if (typeEnd < 0) {
				throw error(data);
			}
			i = typeEnd + 2;
			Object value;
			boolean known = true;
			if (i < n && text.charAt(i) == '\'') {
				StringBuilder quoted = new StringBuilder();
				i = readQuoted(text, i, '\'', quoted);
				value = quoted.toString();
			} else {
				int end = text.indexOf(' ', i);
				end = end < 0 ? n : end;
				String bare = text.substring(i, end);
				i = end;
				value = bare.equals("null") ? null : bare;
				known = !bare.equals("unchanged-toast-datum");
			}
			if (known && !(oldKey && action.equals(UPDATE))) {
				change.getValues().put(name.toString(), value);
			}
		}
		changes.add(change);
		return changes;
	}

	/** Reads a value quoted with q (a doubled q stands for one) into out; returns the index after it. */
	private static int readQuoted(String text, int start, char q, StringBuilder out) throws InfoException {
		int i = start + 1;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == q) {
				if (i + 1 < text.length() && text.charAt(i + 1) == q) {
					out.append(q);
					i += 2;
					continue;
				}
				return i + 1;
			}
			out.append(c);
			i++;
		}
		throw error(text);
	}

	private static InfoException error(String data) {
		return new InfoException("[PGSQL CDC]", "Cannot parse the test_decoding change: " + data);
	}
}
