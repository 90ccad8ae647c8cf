/*
 * Returns RemoveRole with its roleName parameter, taken from the required Name input.
 */
package SeldaLor;

/** spsDeleteRole: UserGroup.RemoveRole. */
public class DeleteRoleOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return new String[] {"RemoveRole", "roleName", required("Name")};
    }
}
