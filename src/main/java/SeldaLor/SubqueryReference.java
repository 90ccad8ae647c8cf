package SeldaLor;

/**
 * A SELECT whose one FROM item is a sub-select (SELECT ... FROM (SELECT ...) alias).
 */
public class SubqueryReference extends BaseReference implements SubqueryElement {
	public SubqueryReference(BaseReference select) {
		super(select.getOptions());
		// Takes over the select's contents; only the first table's sub-select is read.
		copyFrom(select);
	}

	@Override
	public QueryStatement getSubquery() {
		// With no FROM item there is no sub-select, so null.
		return tables.isEmpty() ? null : tables.get(0).getSubquery();
	}
}
