package SeldaLor;

/**
 * A builder class for creating authentication strings from a user name
 * and an OAuth token.
 *
 */
class AuthStringBuilder extends AuthStringBase
{

	/**
	 * Returns an AuthString for the given user and token
	 * 
	 * @param username String, user ID for login
	 * @param siteURL String, not used
	 * @param token String, an OAuth access token for SharePoint
	 * @return String an AuthString.
	 */
	public String buildCredentials(String username, String siteURL, String token)
	{
		// we require OAuth 2 bearer tokens; if the prefix is missing
		// we just add the "Bearer" prefix here...
		if (token.startsWith("Bearer ") == false)
			token = "Bearer " + token;
		
		// Construct basic AuthString
		String credentials = "user=" + username + (char) 1 + 
		                     "auth=" + token + (char) 1 + (char) 1;
		// encrypt (if configured to do so)    
		if (encryptionMode != -1)
			credentials = CryptoUtil.fromBytes(CryptoUtil.encrypt(CryptoUtil.toBytes(credentials), false));

		// Fields are separated by char 1 and the string ends with two of them. When encryptionMode
		// is -1, the plain string is returned.
		return credentials;
	}

}
