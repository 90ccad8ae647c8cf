package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The column names of the table a source reads, as the catalog tells them; a source that reads no
 * table, or a table the catalog does not know, has none.
 */
public class Metabase {
	private final Catalog catalog;

	public Metabase(Catalog catalog) {
		this.catalog = catalog;
	}

	public List<String> getColumns(TableSource source) {
		// Never null: every path returns this list, possibly empty.
		List<String> names = new ArrayList<>();
		QualifiedName t = source == null ? null : source.getQualifiedName();
		// Nameless sources, subqueries and table functions have no catalog columns, so they give
		// an empty list.
		if (t == null || t.getName() == null || t.isSubquery() || t.getFunction() != null) {
			return names;
		}
		try {
			for (ColumnInfo c : catalog.getColumns(t.getCatalog(), t.getSchema(), t.getName())) {
				names.add(c.getName());
			}
		} catch (InfoException e) {
			// unknown table: no columns
		}
		return names;
	}
}
