package SeldaLor;

/**
 * A user account with its privileges.
 */
public class Account {
	private final String name;
	private final PrivilegeHolder privileges;

	public Account(String name, PrivilegeHolder privileges) {
		this.name = name;
		this.privileges = privileges;
	}

	public String getName() {
		return name;
	}

	public PrivilegeHolder getPrivileges() {
		return privileges;
	}

	/** False for a null privilege (a command with none registered). */
	public boolean hasPrivilege(Privilege privilege) throws Exception {
		// The null check keeps a null privilege from reaching the holder; any other privilege must
		// be a PrivilegeType or the cast throws.
		return privilege != null && privileges.checkPrivilege((PrivilegeType) privilege);
	}
}
