package SeldaLor;

/**
 * A statement that names several tables besides its own name (a list of table names).
 */
public interface NameListElement {
	/**
	 * These are the tables named besides the statement's own name.
	 */
	CacheMap<QualifiedName> getNameList();

	void setNameList(CacheMap<QualifiedName> names);
}
