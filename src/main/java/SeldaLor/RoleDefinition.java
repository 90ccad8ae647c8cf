package SeldaLor;

/**
 * A permission level of a SharePoint site: id, name, description and permission mask.
 */
public class RoleDefinition {
	private final int id;
	private final String name;
	private final String description;
	private final long permissionMask;

	/**
	 * Immutable: all four values are fixed here, and the mask keeps all 64 bits of a long.
	 */
	public RoleDefinition(int id, String name, String description, long permissionMask) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.permissionMask = permissionMask;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getPermissionMask() {
		return permissionMask;
	}
}
