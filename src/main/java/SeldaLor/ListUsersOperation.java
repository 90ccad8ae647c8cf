package SeldaLor;

/** spsListUsers: the users of the site, of a group (Group) or of a role (Role). */
public class ListUsersOperation extends UserGroupOperation {
    protected String rowElement() {
        return "User";
    }

    /**
     * Group takes precedence over Role. With neither, every user of the site is listed.
     */
    protected String[] request() throws InfoException {
        if (input("Group") != null) {
            return new String[] {"GetUserCollectionFromGroup", "groupName", input("Group")};
        }
        if (input("Role") != null) {
            return new String[] {"GetUserCollectionFromRole", "roleName", input("Role")};
        }
        return new String[] {"GetUserCollectionFromSite"};
    }
}
