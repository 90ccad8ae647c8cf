package SeldaLor;

/**
 * The part of a statement a node processor works on: the projection (whose items may lack an
 * alias) or the criteria.
 */
public class ProcessingScope {
	/** Statements with a select list, whose items may be unnamed. */
	public static final ProcessingScope AnonymousAlias = new ProcessingScope("AnonymousAlias");
	/** Statements with a WHERE condition. */
	public static final ProcessingScope Criteria = new ProcessingScope("Criteria");

	private final String name;

	/**
	 * Protected so only subclasses can add scopes.
	 */
	protected ProcessingScope(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** True when the element has the part this scope is about. */
	public boolean covers(BaseElement element) {
		if (element == null) {
			return false;
		}
		// Scopes compare by identity, so a subclass instance matches neither constant and covers
		// nothing.
		if (this == AnonymousAlias) {
			return element.getSelectList().size() > 0;
		}
		if (this == Criteria) {
			return element.getCriteria() != null;
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
