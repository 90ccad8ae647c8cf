/*
 * Obtains an OAuth 2 token for a SharePoint site and saves it in the context. execute builds an
 * Authenticator from context properties, takes the host from the site URL, and learns the realm
 * from the WWW-Authenticate header that a request to the site returns. Host and realm then fill
 * the token URL and the client_id and resource parameters before TokenProvider requests the token,
 * and storeTokens writes the result back.
 */
package SeldaLor;

import java.util.Enumeration;
import java.util.Hashtable;

public class SharePointOAuthProvider implements Cursor {
	
	protected static String acsTokenUrlTemplate = "https://accounts.accesscontrol.windows.net/{0}/tokens/OAuth/2";

	protected static String sharePointResourceId = "00000003-0000-0ff1-ce00-000000000000";
	
	public static Authenticator createAuthRequest(Context ctx) throws InfoException {
		Authenticator auth = Authenticator.create(ctx);
	    auth.setVersion("2.0");
	    auth.setAuthorizeUrl(ctx.getProperty("siteurl") + "/_layouts/oauthauthorize.aspx");
	    auth.setCallbackUrl(ctx.getProperty("CallbackUrl"));
	    auth.setSuccessMessage("SharePoint Authorization Successful!");
	    auth.setFailureMessage("SharePoint Authorization Failed!");
	    auth.setAccessTokenUrl(ctx.getProperty("access_token_url"));
	    
	    return auth;
	}
	
	/**
	 * Copies the access token and the refresh_token and expires_in response parameters into the
	 * context, then persists them with save.
	 */
	public static void storeTokens(Context ctx, Authenticator auth) throws InfoException {
		ctx.setProperty("OAuthAccessToken", auth.getAccessToken());
	    ctx.setProperty("OAuthRefreshToken", auth.getResponseParameters().get("refresh_token"));
	    ctx.setProperty("ExpiresIn", auth.getResponseParameters().get("expires_in"));
	    
	    ctx.save();
	}
	
	@Override
	public String getDescription()
	{
	   return "";
	}

	@Override
	public void execute(Context ctx) throws InfoException {
		
		Authenticator authRq = createAuthRequest(ctx);
		
		String host = extractHost(ctx.getProperty("siteURL"));
		
		String realm = discoverRealm(ctx, ctx.getProperty("siteURL"));
		
		if(PlatformUtil.isEmpty(host)) {
			throw new InfoException("SharePoint Exception", "Retrieving SharePoint host name failed.");
		}
		
		if(PlatformUtil.isEmpty(realm)) {
			throw new InfoException("SharePoint Exception", "Retrieving SharePoint realm failed.");
		}
				
		// The realm fills the {0} slot of the template; host and realm have both been checked as
		// non-empty before this point.
		authRq.setTokenUrl(PlatformUtil.format(acsTokenUrlTemplate, new String[] {realm}));
		
		Hashtable params = new Hashtable();
		// Both identifiers are qualified with the realm: client id app with realm r gives app@r,
		// and the resource becomes the fixed id, a slash, then host@r.
		params.put("client_id", ctx.getProperty("client_id") + "@" + realm);
		params.put("resource", sharePointResourceId + "/" + host + "@" + realm);
		authRq.setParameters(params);
		
		TokenProvider.requestToken(authRq, ctx, true, 1);
		storeTokens(ctx, authRq);
	}
	
	protected static String extractHost(String siteURL) {
		String host = null;
		int protoIdx = siteURL.indexOf("//");
		if(protoIdx != -1) {
			int dblpIdx = siteURL.indexOf(':', protoIdx + 2);
			int slshIdx = siteURL.indexOf('/', protoIdx + 2);
			if(dblpIdx == -1) {
				if(slshIdx == -1) {
					host = siteURL.substring(protoIdx + 2);
				}
				else {
					host = siteURL.substring(protoIdx + 2, slshIdx);
				}
			}
			else if(slshIdx == -1) {
				host = siteURL.substring(protoIdx + 2);
			}
			else {
				host = siteURL.substring(protoIdx + 2, slshIdx);
			}
		}
		return host;				
	}
	
	protected static String discoverRealm(Context ctx, String siteURL) throws InfoException {
		
		RequestParams params = ctx.getRequestParams();
		// retrieve settings from application/connection
		PlatformUtil.applySettings(ctx.getConnection(), params, false);
		HttpRequest http = new HttpRequest(params);
		HttpResponse rsp = new HttpResponse(http);
		try {
			http.setAuthType("Bearer");
			http.setUrl(siteURL);
			rsp.read();
		}
		catch(Exception e) {
			// errors are ignored; only the response header fields are used below.
		}
		
		Hashtable headerFields = rsp.getHeaderFields();
		
		String authHeaderName = null;
		String realm = null;
		
		// If several keys match the header name, the one visited last wins.
		for(Enumeration en = headerFields.keys(); en.hasMoreElements();) {
			String field = (String) en.nextElement();
			if(PlatformUtil.textEquals("www-authenticate", field)) {
				authHeaderName = (String)headerFields.get(field);
			}
		}
		
		if(PlatformUtil.isEmpty(authHeaderName) == false) {
			// Only a part that begins exactly with Bearer realm= counts, so a part with a leading
			// space is passed over, and a later match overwrites an earlier one.
			String[] headerValues = authHeaderName.split(",");
			if(headerValues != null && headerValues.length > 0) {
				for(int i=0; i<headerValues.length; ++i) {
					String curr = headerValues[i];
					if(curr.startsWith("Bearer realm=") == true) {
						realm = curr.substring("Bearer realm=".length());
						if(realm.startsWith("\"")) {
							// Strips the surrounding quotes, so "abc" becomes abc; Math.max keeps
							// the end index at least 1, so a lone quote yields an empty string
							// instead of throwing.
							realm = realm.substring(1, Math.max(1, realm.length()-1));
						}
					}
				}
			}
		}
		
		return realm;
	}
}
