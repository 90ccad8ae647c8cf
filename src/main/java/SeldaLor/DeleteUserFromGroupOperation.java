/*
 * Returns RemoveUserFromGroup with groupName from the required Group input and userLoginName from
 * login().
 */
package SeldaLor;

/** spsDeleteUserFromGroup: UserGroup.RemoveUserFromGroup. */
public class DeleteUserFromGroupOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return new String[] {"RemoveUserFromGroup", "groupName", required("Group"), "userLoginName", login()};
    }
}
