package SeldaLor;

/** One output column of a processed query: the column of a source that a target item binds. */
public class Operand {
	/**
	 * The target item that binds the column; column is the source column's name.
	 */
	private final BaseQueryProcessor.TargetBinding target;
	private final String column;

	public Operand(BaseQueryProcessor.TargetBinding target, String column) {
		this.target = target;
		this.column = column;
	}

	public BaseQueryProcessor.TargetBinding getTarget() {
		return target;
	}

	public String getColumn() {
		return column;
	}
}
