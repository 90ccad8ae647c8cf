package SeldaLor;

/**
 * The base of the user, group and role operations: each sends one UserGroup method whose
 * parameters come from the inputs (the columns of the Users, Groups and Roles tables), and writes
 * the users, groups or roles it returns, or a Success row.
 */
public abstract class UserGroupOperation extends SoapOperation {
    /** The UserGroup method and its parameters for these inputs. */
    protected abstract String[] request() throws InfoException;

    /** The element of each row of the answer (User, Group, Role), or null for a write. */
    protected String rowElement() {
        // Reading operations override this. The default null makes the operation a write that ends
        // in a Success row.
        return null;
    }

    @Override
    protected void run() throws ConnectorException {
        String[] r = request();
        // r[0] is the method name. The rest are name/value pairs passed on as the call's
        // parameters.
        String[] params = new String[r.length - 1];
        System.arraycopy(r, 1, params, 0, params.length);
        org.w3c.dom.Element result = call("UserGroup", r[0], params);
        if (rowElement() == null) {
            success();
        } else {
            rows(result, rowElement(), "Sid", "SecurityId", "IsDomainGroup", "IsInDomainGroup", "OwnerID", "OwnerLogin",
                "OwnerIsUser", "OwnerType", "BasePermissions", "Permissions", "Type", "RoleType", "Hidden", "IsHidden");
        }
    }

    protected String login() throws InfoException {
        return required("LoginName", "UserName");
    }

    /** The user parameters of the add methods: name, login, e-mail and notes. */
    protected String[] user(String method, String target, String targetValue) throws InfoException {
        String login = login();
        // A missing Name falls back to the login. Email and Notes default to empty text.
        return new String[] {method, target, targetValue, "userName", PlatformUtil.orDefault(input("Name"), login), "userLoginName", login,
            "userEmail", PlatformUtil.orDefault(input("Email"), ""), "userNotes", PlatformUtil.orDefault(input("Notes"), "")};
    }

    /** The owner parameters of AddGroup and UpdateGroupInfo: the owner's login (the connection's user by default) and its type. */
    protected String[] owner() {
        // Without OwnerLogin or Owner, the owner is the user input. The type defaults to "user"
        // and is always sent lower-cased.
        String owner = PlatformUtil.orDefault(input("OwnerLogin", "Owner"), input("user"));
        return new String[] {"ownerIdentifier", owner, "ownerType", PlatformUtil.orDefault(input("OwnerType"), "user").toLowerCase()};
    }
}
