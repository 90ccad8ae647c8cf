package SeldaLor;

import java.util.Hashtable;

/**
 * The base of the writers that answer a request with a result: the text being written, the
 * columns asked for (all when none is selected) and the result's column metadata.
 */
public abstract class ResultWriterBase {
	protected StringBuilder out = new StringBuilder();
	protected Hashtable<String, String> selected = new Hashtable<>();
	protected ColumnMetadata metadata;

	public void setMetadata(ColumnMetadata metadata) {
		this.metadata = metadata;
	}

	/** Asks for a column; with none asked for, every column is written. */
	public void select(String column) {
		selected.put(column, column);
	}

	public void writeStart(RequestContext context) throws InfoException {
		out.setLength(0);
	}

	/** Writes the error as {"error":{"message":"..."}}. */
	public void writeError(RequestContext context, InfoException e) throws InfoException {
		out.append("{\"error\":{\"message\":\"").append(escape(e.getMessage())).append("\"}}");
	}

	/** Hands what was written so far to the response. */
	protected void flush(RequestContext context) throws InfoException {
		context.getResponse().write(out.toString());
		out.setLength(0);
	}

	/** Text as the body of a JSON string. */
	protected static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/** The label of a column, or null when the metadata gives none. */
	protected String labelOf(String column) {
		ColumnMetadata.Entry e = metadata == null ? null : metadata.get(column);
		return e == null ? null : e.label;
	}
}
