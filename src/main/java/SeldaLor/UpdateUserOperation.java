/*
 * Sends UpdateUserInfo for the login, using the login as the display name when Name is absent and
 * empty text for a missing Email or Notes.
 */
package SeldaLor;

/** spsUpdateUser: UserGroup.UpdateUserInfo (Name, Email, Notes of the user LoginName). */
public class UpdateUserOperation extends UserGroupOperation {
    protected String[] request() throws InfoException {
        String login = login();
        return new String[] {"UpdateUserInfo", "userLoginName", login, "userName", PlatformUtil.orDefault(input("Name"), login),
            "userEmail", PlatformUtil.orDefault(input("Email"), ""), "userNotes", PlatformUtil.orDefault(input("Notes"), "")};
    }
}
