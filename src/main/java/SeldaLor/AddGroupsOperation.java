/*
 * Builds the UserGroup AddGroup request from the required Name, the four entries from owner(), a
 * default login that falls back to the second owner entry, and a Description that defaults to
 * empty.
 */
package SeldaLor;

/** spsAddGroups: UserGroup.AddGroup (Name, Description, OwnerLogin, OwnerType, DefaultLogin). */
public class AddGroupsOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        String[] o = owner();
        return new String[] {"AddGroup", "groupName", required("Name"), o[0], o[1], o[2], o[3],
            "defaultUserLoginName", PlatformUtil.orDefault(input("DefaultLogin"), o[1]), "description", PlatformUtil.orDefault(input("Description"), "")};
    }
}
