package SeldaLor;

/**
 * Collects the FROM sources of a select along its join chain.
 */
public final class TableCollector {
	private TableCollector() {
	}

	/** The sources of the query's FROM chain the filter keeps, in order; none for other statements. */
	public static BaseList<TableSource> collectTables(BaseElement query, TableFilter filter) throws Exception {
		BaseList<TableSource> out = new BaseList<>();
		// Only a BaseReference has a FROM chain here, so anything else gives an empty list.
		if (query instanceof BaseReference) {
			// Walks from the FROM source to each join's source and stops at the first source
			// without a join.
			for (TableSource s = ((BaseReference) query).getFrom(); s != null; s = s.getJoin() == null ? null : s.getJoin().getSource()) {
				// A null filter keeps every source.
				if (filter == null || filter.accepts(s)) {
					out.add(s);
				}
			}
		}
		return out;
	}
}
