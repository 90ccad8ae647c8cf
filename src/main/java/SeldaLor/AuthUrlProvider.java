/*
 * Authentication operation: its auth URL is the service's "url" property passed through
 * normalizeUrl with true, and execute authenticates with an OAuthAuthenticator named "AuthURL".
 */
package SeldaLor;

public class AuthUrlProvider extends AuthOperation implements Cursor {

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String buildAuthUrl(SharePointService service,
			BaseAuthenticator authenticator) {
		return PlatformUtil.normalizeUrl(
				service.getProperty("url"), true);
	}

	@Override
	public void execute(Context context) throws InfoException {

		authenticate(context, new OAuthAuthenticator(
				"AuthURL"));

	}

}
