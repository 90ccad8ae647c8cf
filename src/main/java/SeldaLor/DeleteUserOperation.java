package SeldaLor;

/** spsDeleteUser: removes the user from the group or role given, or else from the site. */
public class DeleteUserOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        // Group wins over Role when both are given. With neither, the user is removed from the
        // whole site.
        if (input("Group") != null) {
            return new String[] {"RemoveUserFromGroup", "groupName", input("Group"), "userLoginName", login()};
        }
        if (input("Role") != null) {
            return new String[] {"RemoveUserFromRole", "roleName", input("Role"), "userLoginName", login()};
        }
        return new String[] {"RemoveUserFromSite", "userLoginName", login()};
    }
}
