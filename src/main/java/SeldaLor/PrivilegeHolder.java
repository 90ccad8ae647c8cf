package SeldaLor;

/**
 * The privileges of a user: set by mask bits or one at a time, and checked the same ways.
 */
public abstract class PrivilegeHolder implements Cloneable {
	private final String synonyms;
	private final String userName;

	protected PrivilegeHolder(String synonyms, String userName) {
		this.synonyms = synonyms;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getSynonyms() {
		return synonyms;
	}

	public abstract void setPrivilegeMask(int permissions);

	public abstract void setPrivilege(PrivilegeType privilege);

	/**
	 * Checks may throw, so callers must handle a failure as well as a false result.
	 */
	public abstract boolean checkPrivilegeMask(int permissions) throws Exception;

	public abstract boolean checkPrivilege(PrivilegeType privilege) throws Exception;

	/**
	 * Narrows the return type and declares no CloneNotSupportedException, so subclasses cannot
	 * throw it.
	 */
	@Override
	public abstract PrivilegeHolder clone();
}
