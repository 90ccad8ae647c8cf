/*
 * Builds the UserGroup AddUserToGroup request through user(), adding the required Group as
 * groupName.
 */
package SeldaLor;

/** spsAddUsersToGroup: UserGroup.AddUserToGroup. */
public class AddUsersToGroupOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return user("AddUserToGroup", "groupName", required("Group"));
    }
}
