package SeldaLor;

/**
 * Two parts of a projection: a field on the left, the rest of the projection on the right.
 */
public class ProjectionPair extends ProjectionElement {
	private ProjectionElement left;
	private ProjectionElement right;

	/**
	 * Leaves both sides null; accept and copyFrom need them set first.
	 */
	protected ProjectionPair(Options options) {
		super(options);
	}

	public ProjectionPair(Options options, ProjectionElement left, ProjectionElement right) {
		super(options);
		this.left = left;
		this.right = right;
	}

	public ProjectionElement getLeft() {
		return left;
	}

	public ProjectionElement getRight() {
		return right;
	}

	@Override
	public void accept(Visitor v) throws Exception {
		v.visit(this);
		// The pair, then its field, then the rest: the fields are visited in select-list order.
		left.accept(v);
		right.accept(v);
	}

	@Override
	protected void copyFrom(BaseElement src) {
		super.copyFrom(src);
		ProjectionPair p = (ProjectionPair) src;
		left = (ProjectionElement) p.left.clone();
		right = (ProjectionElement) p.right.clone();
	}
}
