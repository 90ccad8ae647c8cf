/*
 * Holds one grantee's permission per privilege in an EnumMap, and reports NO for any privilege
 * never set.
 */
package SeldaLor;

import java.util.EnumMap;

/**
 * Someone privileges are granted to, with a permission per privilege (NO when not set).
 */
public class Grantee implements Cloneable {
	private final String identifier;
	private EnumMap<PrivilegeType, YesNo> permissions = new EnumMap<>(PrivilegeType.class);

	public Grantee(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The casts throw ClassCastException for any Privilege or Permission that is not a
	 * PrivilegeType or YesNo.
	 */
	public void setPermission(Privilege what, Permission withOption) {
		permissions.put((PrivilegeType) what, (YesNo) withOption);
	}

	public Permission getPermission(Privilege what) {
		YesNo p = permissions.get((PrivilegeType) what);
		return p == null ? YesNo.NO : p;
	}

	@Override
	public Object clone() {
		Grantee g = new Grantee(identifier);
		// The map is copied, so setting a permission on the clone leaves this grantee unchanged.
		g.permissions = new EnumMap<>(permissions);
		return g;
	}
}
