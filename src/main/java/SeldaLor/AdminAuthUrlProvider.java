package SeldaLor;

/** GetAdminOAuthAuthorizationURL: the admin consent URL of the OAuth application (output URL). */
public class AdminAuthUrlProvider extends AuthUrlProvider {

	@Override
	public void execute(Context context) throws InfoException {
		// The base flow runs with an authenticator named AdminAuthURL.
		authenticate(context, new OAuthAuthenticator("AdminAuthURL"));
	}
}
