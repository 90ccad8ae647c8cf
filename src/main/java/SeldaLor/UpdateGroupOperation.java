package SeldaLor;

/** spsUpdateGroup: UserGroup.UpdateGroupInfo of the group Name (absent values stay; renamed to NewName when given). */
public class UpdateGroupOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        String name = required("Name");
        String type = input("OwnerType");
        // Without NewName the group keeps its name. OwnerType is sent lower-cased, and a missing
        // one stays null.
        return new String[] {"UpdateGroupInfo", "oldGroupName", name, "groupName", PlatformUtil.orDefault(input("NewName"), name),
            "ownerIdentifier", input("OwnerLogin", "Owner"), "ownerType", type == null ? null : type.toLowerCase(),
            "description", input("Description")};
    }
}
