/*
 * Returns RemoveUserFromRole with roleName from the required Role input and userLoginName from
 * login().
 */
package SeldaLor;

/** spsDeleteUserFromRole: UserGroup.RemoveUserFromRole. */
public class DeleteUserFromRoleOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return new String[] {"RemoveUserFromRole", "roleName", required("Role"), "userLoginName", login()};
    }
}
