package SeldaLor;

/** spsListGroups: the groups of the site, or those a user (UserName) is in. */
public class ListGroupsOperation extends UserGroupOperation {
    protected String rowElement() {
        return "Group";
    }

    protected String[] request() throws InfoException {
        // Given a UserName, only that login's groups are asked for; otherwise all groups of the
        // site.
        if (input("UserName") != null) {
            return new String[] {"GetGroupCollectionFromUser", "userLoginName", input("UserName")};
        }
        return new String[] {"GetGroupCollectionFromSite"};
    }
}
