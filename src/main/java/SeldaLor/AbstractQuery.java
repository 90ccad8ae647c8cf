package SeldaLor;

import java.util.Vector;

/**
 * The base of the SELECT readers of a SharePoint list. init takes from the context the
 * connection (source), the parsed query (session) and the inputs, which become the properties
 * of the requests the reader sends; the rows it receives are kept in paramSets and written
 * through writer.
 */
public abstract class AbstractQuery implements Cursor {
	protected QuerySession session;
	protected ConnectionContext source;
	protected UserAuth properties;
	protected Vector<ParamSet> paramSets = new Vector<>();
	protected RowBuffer writer;

	protected void init(Context context) throws InfoException {
		source = (ConnectionContext) context.getAttribute("connection");
		ParsedQuery query = (ParsedQuery) context.getAttribute("query");
		// source is already assigned when this throws; session, properties and writer are not.
		if (source == null || query == null) {
			throw new InfoException("SharePoint Exception", "A list query needs the connection and the parsed query.");
		}
		session = new QuerySession(query);
		ParamSet inputs = new ParamSet("_input");
		// Only a RequestContext brings inputs; any other context leaves the ParamSet unloaded.
		if (context instanceof RequestContext) {
			inputs.load(((RequestContext) context).getInputs());
		}
		properties = new UserAuth(inputs);
		// An edition among the inputs wins; the context's edition input only fills an empty one.
		if (PlatformUtil.isEmpty(properties.getProperty("edition"))) {
			properties.setProperty("edition", context.getInput("edition"));
		}
		writer = new RowBuffer(context);
	}

	/** The user's name from a user value ("12;#Ann Admin" gives "Ann Admin"; a claims login "i:0#.w|dom\\ann" its account). */
	protected String resolveUser(String value) {
		if (value == null) {
			return null;
		}
		String v = value;
		int sep = v.indexOf(";#");
		// Only a numeric prefix before ;# is stripped, so "a;#b" stays whole.
		if (sep >= 0 && ValueUtil.isNumeric(v.substring(0, sep))) {
			v = v.substring(sep + 2);
		}
		// The account follows the last |, and only in a value starting with i:.
		int bar = v.lastIndexOf('|');
		if (bar >= 0 && v.startsWith("i:")) {
			v = v.substring(bar + 1);
		}
		return v;
	}
}
