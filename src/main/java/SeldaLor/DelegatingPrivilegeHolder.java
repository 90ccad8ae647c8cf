/*
 * Forwards privilege setting and checking to a target holder while keeping a user name of its own,
 * so grants made through this holder change the target's privileges.
 */
package SeldaLor;

/**
 * A holder under a user name of its own whose privileges are those of another holder.
 */
public class DelegatingPrivilegeHolder extends PrivilegeHolder {
	private final PrivilegeHolder target;

	public DelegatingPrivilegeHolder(String userName, PrivilegeHolder target) {
		// The synonyms come from the target, which is dereferenced here and so must not be null.
		super(target.getSynonyms(), userName);
		this.target = target;
	}

	@Override
	public void setPrivilegeMask(int permissions) {
		target.setPrivilegeMask(permissions);
	}

	@Override
	public void setPrivilege(PrivilegeType privilege) {
		target.setPrivilege(privilege);
	}

	@Override
	public boolean checkPrivilegeMask(int permissions) throws Exception {
		return target.checkPrivilegeMask(permissions);
	}

	@Override
	public boolean checkPrivilege(PrivilegeType privilege) throws Exception {
		return target.checkPrivilege(privilege);
	}

	@Override
	public PrivilegeHolder clone() {
		// The copy keeps this user name but delegates to a clone of the target, not to the target
		// itself.
		return new DelegatingPrivilegeHolder(getUserName(), target.clone());
	}
}
