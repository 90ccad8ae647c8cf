package SeldaLor;

/**
 * spsListPermissions: the permissions of the site or of a list (Permissions.GetPermissionCollection
 * with ObjectName and ObjectType Web or List): MemberID, Mask, MemberIsUser, MemberGlobal and the
 * member's RoleName, GroupName or UserLogin.
 */
public class ListPermissionsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String type = PlatformUtil.orDefault(input("ObjectType"), "Web");
        String name = input("ObjectName");
        // A List lookup cannot go on without its name. A Web lookup takes fileName of the client's
        // URL instead.
        if (name == null) {
            if (type.equalsIgnoreCase("List")) {
                throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] {"ObjectName"});
            }
            name = fileName(client.getUrl());
        }
        rows(call("Permissions", "GetPermissionCollection", "objectName", name, "objectType", type), "Permission");
    }
}
