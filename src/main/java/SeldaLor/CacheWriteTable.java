package SeldaLor;

/**
 * A source result as it is written to a cache target: the columns take the names the target
 * gives them; the target and the query the rows came from go with it.
 */
public class CacheWriteTable extends ResultWrapper {
	private final CacheTarget target;
	private final SqlQuery query;

	public CacheWriteTable(CacheTarget target, SqlQuery query, Table inner) {
		super(inner);
		this.target = target;
		this.query = query;
	}

	@Override
	protected Column[] columns(Column[] innerColumns) {
		Column[] out = new Column[innerColumns.length];
		for (int i = 0; i < out.length; i++) {
			// A new Column is built from each inner one, and only its name is replaced by the
			// target's.
			out[i] = new Column(innerColumns[i]);
			out[i].setName(target.getColumnName(innerColumns[i].getName()));
		}
		return out;
	}

	public CacheTarget getTarget() {
		return target;
	}

	public SqlQuery getQuery() {
		return query;
	}
}
