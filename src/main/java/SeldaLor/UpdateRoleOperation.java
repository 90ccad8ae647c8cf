package SeldaLor;

/** spsUpdateRole: UserGroup.UpdateRoleInfo of the role Name (absent values stay; renamed to newname when given). */
public class UpdateRoleOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        String name = required("Name");
        // The rename input here is spelled newname, not NewName as for groups. Without it the role
        // keeps Name.
        return new String[] {"UpdateRoleInfo", "oldRoleName", name, "roleName", PlatformUtil.orDefault(input("newname"), name),
            "description", input("Description"), "permissionMask", input("Permissions")};
    }
}
