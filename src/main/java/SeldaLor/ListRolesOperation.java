package SeldaLor;

/** spsListRoles: the roles (permission levels) of the site, or those of a user (UserName) or a group (GroupName). */
public class ListRolesOperation extends UserGroupOperation {
    protected String rowElement() {
        return "Role";
    }

    /**
     * The first element is the method and the rest are name/value pairs. UserName wins over
     * GroupName; with neither, the site's roles are read.
     */
    protected String[] request() throws InfoException {
        if (input("UserName") != null) {
            return new String[] {"GetRoleCollectionFromUser", "userLoginName", input("UserName")};
        }
        if (input("GroupName") != null) {
            return new String[] {"GetRoleCollectionFromGroup", "groupName", input("GroupName")};
        }
        return new String[] {"GetRoleCollectionFromWeb"};
    }
}
