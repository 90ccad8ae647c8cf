/*
 * Streams result rows as a JSONP response. writeStart sets a "jsonp" header, gathers column names
 * and types from the metadata, and opens the callback call with a "data" array. Each writeRecords
 * call appends one row as an array of quoted, escaped strings. writeEnd closes that array, adds
 * "columnnames" and "columntypes" arrays and closes the call. The columns list and the first flag
 * are shared across these calls, so writeStart has to run before any row and writeEnd last.
 */
package SeldaLor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JsonpResultWriter extends ResultWriterBase implements ResultSink {
	public static final String CONTENT_TYPE = "application/javascript";
	public ParamSet resultSet = null;
	private boolean wildcard = false;
	private Vector columns = new Vector();
	private Hashtable columnTypes = new Hashtable();
	/**
	 * Cleared after the first row so every later row gets a leading comma.
	 */
	private boolean first = true;
	
	public JsonpResultWriter() { }
	
	@Override
	public void writeRecords(RequestContext context,
			ParamSet row) throws InfoException {
		if (!first) {
			out.append(",");
		}
		out.append("[");
		// With a wildcard, columns grows as rows reveal new field names, so early rows can hold
		// fewer values than later rows and than the name list written at the end.
		if (wildcard) {
			// Wildcard "*": add all fields of the row as columns.
			Vector remaining = row.getFieldNames((String)null, false);
			for (int i = 0; i < remaining.size(); i++) {
				if (!columns.contains(remaining.get(i)))
					columns.add(remaining.get(i));
			}
		}
		boolean firstCol = true;
		for (int i = 0; i < columns.size(); i++) {
			// A column is written when nothing is selected, when it is selected by name, or when
			// "*" is selected; writeEnd repeats this test so names and types line up with row
			// values.
			if (selected.size() <= 0 || selected.containsKey(columns.get(i)) || selected.containsKey("*")) {
				if (!firstCol) {
					out.append(",");
				}
				else {
					firstCol = false;
				}
				out.append("\"");
				// Every value is written as a JSON string, whatever its type.
				out.append(escape(row.getValue((String)columns.get(i))));
				out.append("\"");
			}
		}
		out.append("]");
		first = false;
		flush(context);
	}

	@Override
	public void writeStart(RequestContext context) throws InfoException
	{
		context.getResponse().setHeader("jsonp", "true");
		super.writeStart(context);
		collectColumns();
		out.append(safeCallback(context.options.callbackName));
		out.append("({\"data\":[");
	}

	@Override
	public void writeEnd(RequestContext context) throws InfoException {
		out.append("],");
		out.append("\"columnnames\":[");
		boolean firstEntryColumn = true;
		for (int i = 0; i < columns.size(); i++) {
			if (selected.size() <= 0 || selected.containsKey(columns.get(i)) || selected.containsKey("*")) {
				if (!firstEntryColumn) {
					out.append(",");
				}
				else {
					firstEntryColumn = false;
				}
				out.append("\"");
				String name = labelOf(columns.get(i).toString());
				// The label is used when present, otherwise the raw column name.
				out.append(escape(PlatformUtil.orDefault(name, columns.get(i).toString())));
				out.append("\"");
			}
		}
		out.append("],");
		out.append("\"columntypes\":[");
		boolean firstEntryColumnType = true;
		for (int i = 0; i < columns.size(); i++) {
			if (selected.size() <= 0 || selected.containsKey(columns.get(i)) || selected.containsKey("*")) {
				if (!firstEntryColumnType) {
					out.append(",");
				}
				else {
					firstEntryColumnType = false;
				}
				// Columns with no non-empty type name in the metadata default to "string".
				String ctype = "string";
				String ckey = (String)columns.get(i);
				if (columnTypes.containsKey(ckey)) {
					ctype = (String)columnTypes.get(ckey);
				}
				out.append("\"");
				out.append(escape(ctype));
				out.append("\"");
			}
		}
		out.append("]");
		out.append("}");
		out.append(")");
		flush(context);
	}

	@Override
	public void writeError(RequestContext context,
			InfoException e) throws InfoException {
		out.append(safeCallback(context.options.callbackName));
		out.append("(");
		// The base class's error output becomes the callback's argument, giving "cb(...)".
		super.writeError(context, e);
		out.append(")");
		flush(context);
	}

	/**
	 * Keeps only the characters allowed in a JavaScript callback name.
	 */
	private static String safeCallback(String name) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Other characters are dropped, so "my-cb()" becomes "mycb".
			if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '.')
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Collects column names and types from the metadata.
	 */
	private void collectColumns() {
		if (metadata == null)
			return;
		for (Enumeration e = metadata.keys(); e.hasMoreElements();) {
			String name = e.nextElement().toString();
			// The "*" key only switches on wildcard mode and is never added as a column.
			if (name.equals("*")) {
				wildcard = true;
			}
			else {
				columns.add(name);
				ColumnMetadata.Entry entry = metadata.get(name);
				if (!PlatformUtil.isNullOrEmpty(entry.typeName)) {
					columnTypes.put(name, entry.typeName);
				}
			}
		}
	}
}
