package SeldaLor;

/**
 * A source in a FROM clause: one table, read as SELECT * FROM it (a reference with no table reads
 * none), or a join of two sources (JoinSource). Passes over the FROM items handle these.
 */
public class TableSource extends BaseReference {
	public TableSource(Options options) {
		super(options);
	}

	public TableSource(QualifiedName table) {
		super(table);
	}
}
