package SeldaLor;

/**
 * The scope of a processor that works on aliases.
 */
public class AliasKind extends ProcessingScope {
	/**
	 * Protected, so only subclasses and this package create scopes.
	 */
	protected AliasKind(String name) {
		super(name);
	}
}
