/*
 * Holds both sides of a join; the two-side constructor adds each table of the left side, then of
 * the right, to its own tables, skipping a null side, and copyFrom clones each side.
 */
package SeldaLor;

/**
 * Two FROM sources joined; as a query it reads the tables of both sides.
 */
public class JoinSource extends TableSource {
	private TableSource left;
	private TableSource right;

	protected JoinSource(Options options) {
		super(options);
	}

	public JoinSource(TableSource left, TableSource right) {
		// Options come from the left side, so a null left gives null options.
		super(left == null ? null : left.getOptions());
		this.left = left;
		this.right = right;
		for (TableSource side : new TableSource[] {left, right}) {
			if (side != null) {
				for (QualifiedName t : side.getTables()) {
					addTable(t);
				}
			}
		}
	}

	public TableSource getLeft() {
		return left;
	}

	public TableSource getRight() {
		return right;
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		JoinSource j = (JoinSource) src;
		left = j.left == null ? null : (TableSource) j.left.clone();
		right = j.right == null ? null : (TableSource) j.right.clone();
	}
}
