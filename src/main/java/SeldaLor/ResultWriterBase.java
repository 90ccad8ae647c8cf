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
		// Hashtable takes no null key or value, so select(null) throws.
		selected.put(column, column);
	}

	public void writeStart(RequestContext context) throws InfoException {
		// Clears any text left over from an earlier request before the new one starts.
		out.setLength(0);
	}

	/** Writes the error as {"error":{"message":"..."}}. */
	public void writeError(RequestContext context, InfoException e) throws InfoException {
		out.append("{\"error\":{\"message\":\"").append(escape(e.getMessage())).append("\"}}");
	}

	/** Hands what was written so far to the response. */
	protected void flush(RequestContext context) throws InfoException {
		context.getResponse().write(out.toString());
		// Cleared after writing so the same text is never sent twice.
		out.setLength(0);
	}

	/** Text as the body of a JSON string. */
	protected static String escape(String s) {
		return s == null ? "" : EncodeFormatters.escapeScript(s, false).replace("<", "\\u003c").replace(">", "\\u003e");
	}

	/** The label of a column, or null when the metadata gives none. */
	protected String labelOf(String column) {
		// Also null when no metadata was set.
		ColumnMetadata.Entry e = metadata == null ? null : metadata.get(column);
		return e == null ? null : e.label;
	}
}
