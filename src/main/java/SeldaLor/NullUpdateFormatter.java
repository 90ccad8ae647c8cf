package SeldaLor;

/**
 * The columns a statement sets to NULL (an UPDATE's SET c = NULL), as a comma-separated list of
 * their names; "" when it sets none.
 */
public class NullUpdateFormatter {
	public String format(BaseElement element) {
		StringBuilder sb = new StringBuilder();
		for (CacheEntry c : element.getColumns()) {
			if (c.isNullValue()) {
				// An assignment is listed by the column it sets, and other entries by their own
				// name.
				String name = c instanceof ColumnAssignment ? ((ColumnAssignment) c).getColumnName() : c.getName();
				// Names are joined by commas without spaces, as in "a,b".
				sb.append(sb.length() > 0 ? "," : "").append(name);
			}
		}
		return sb.toString();
	}
}
