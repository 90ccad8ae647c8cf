/*
 * Builds the UserGroup AddUserToRole request through user(), adding the required Role as roleName.
 */
package SeldaLor;

/** spsAddUsersToRole: UserGroup.AddUserToRole. */
public class AddUsersToRoleOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return user("AddUserToRole", "roleName", required("Role"));
    }
}
