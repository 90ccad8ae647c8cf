/*
 * Returns RemoveGroup with its groupName parameter, taken from the required Name input.
 */
package SeldaLor;

/** spsDeleteGroup: UserGroup.RemoveGroup. */
public class DeleteGroupOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        return new String[] {"RemoveGroup", "groupName", required("Name")};
    }
}
