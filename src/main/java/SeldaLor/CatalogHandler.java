/*
 * Type handler for qualified names. handle casts without checking, so it relies on accepts being
 * called first.
 */
package SeldaLor;

/**
 * Qualified names become their dotted text.
 */
public class CatalogHandler implements TypeHandler {
	@Override
	public boolean accepts(Object value) {
		return value instanceof QualifiedName;
	}

	@Override
	public Object handle(Object value) throws Exception {
		return ((QualifiedName) value).getFullName();
	}
}
