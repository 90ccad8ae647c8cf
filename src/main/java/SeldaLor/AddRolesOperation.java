/*
 * Builds the UserGroup AddRole request from the required Name, a Description defaulting to empty,
 * and the Permissions mask defaulting to 0.
 */
package SeldaLor;

/** spsAddRoles: UserGroup.AddRole (Name, Description, Permissions: the permission mask). */
public class AddRolesOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return new String[] {"AddRole", "roleName", required("Name"), "description", PlatformUtil.orDefault(input("Description"), ""),
            "permissionMask", PlatformUtil.orDefault(input("Permissions"), "0")};
    }
}
