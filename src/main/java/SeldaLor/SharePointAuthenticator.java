package SeldaLor;

import java.util.Enumeration;
import java.util.Hashtable;

public class SharePointAuthenticator implements Cursor {

  private String urlTemplate = "https://accounts.accesscontrol.windows.net/{0}/tokens/OAuth/2";
  private String clientId;
	  
  @Override
  public void execute(Context context) throws InfoException { 	  
    
    //get realm (tenantId), sharepoint principal from url

	String sharePointPrincipal = extractHost(context.getSetting("url")); 
    // The realm comes from the 401 challenge of the site itself, before any credentials are sent.
    String realm = discoverRealm(context, context.getSetting("url"));
    
    if(PlatformUtil.isNullOrEmpty(sharePointPrincipal)) 
        throw new InfoException("500", "Retrieving SharePoint host name failed.");
    if(PlatformUtil.isNullOrEmpty(realm)) 
      throw new InfoException("500", "Retrieving SharePoint realm failed.");
   
	// acquire tokens
	Authenticator authenticator = Authenticator.create(context);

	authenticator.setGrantType ("CLIENT");

	// The client id is sent with @realm appended, as the token endpoint expects.
	authenticator.setClientId (context.getSetting("OAuthClientId") + "@" + realm);

	authenticator.setClientSecret (context.getSetting("OAuthClientSecret"));
	authenticator.setCallbackUrl (context.getSetting("CallbackUrl"));
	String authorizeUrl = PlatformUtil.format(urlTemplate, new String[] { realm });
	authenticator.setTokenUrl (authorizeUrl);
		
	Hashtable<String, String> params = new Hashtable<String,String>();
		      
	// clientId is set as a side effect of discoverRealm, so that call must run first.
	params.put("resource", clientId + "/" + sharePointPrincipal + "@" + realm);
	authenticator.setParameters(params);

	// get the token that we will use to log in 
	
	TokenProvider.requestToken(authenticator, context, true, 0);
	storeTokens(context, authenticator);

  }
 
  // get the realm value, used to identify the tenant, through WWW-Authenticate response header
  private String discoverRealm(Context context, String sharePointUrl) throws InfoException {

	  String realm = null;
	  
	  RequestParams params = context.getRequestParams();
	  PlatformUtil.applySettings(context.getConnection(), params, false);
	  HttpRequest request = new HttpRequest(params);

	  HttpResponse response = new HttpResponse(request);
	  try {
		request.setAuthScheme("Bearer");
		request.setUrl(sharePointUrl);

		// for getting the 401 WWW-Authenticate header we will invoke the URL and
		// retrieve the value of the realm from the response header
		
		response.send();
	  } catch(Exception ignored) { }
	  	
	  String wwwAuthenticateHeader = null;
	  Hashtable headers = response.getHeaders();
	  Enumeration hn = headers.keys();
	  while(hn.hasMoreElements()) {
			String h = (String)hn.nextElement();
			// The header name is matched without regard to case, and if there are several matches
			// the last one wins.
			if(PlatformUtil.equalsIgnoreCase("www-authenticate", h)) {
				wwwAuthenticateHeader = (String)headers.get(h);
			}			
	  }

	  // read realm and client_id from the WWW-Authenticate header, if any
	  if(!PlatformUtil.isNullOrEmpty(wwwAuthenticateHeader)) {		
		
		String[] pieces = wwwAuthenticateHeader.split(",");
		if( pieces != null && pieces.length > 0 ) {

			for (int i = 0; i < pieces.length; i++) {
				String piece = pieces[i];
				// The realm must be the first entry, right after "Bearer"; entries after a comma
				// keep their leading space. Surrounding quotes are stripped by dropping the first
				// and last characters.
				if (piece.startsWith("Bearer realm=")) {
					String r = piece.substring("Bearer realm=".length());
					if (r.startsWith("\"")) {
							r = r.substring(1, Math.max(1, r.length() - 1));
				    }
					realm = r;
				} else	if (piece.startsWith("client_id=")) {
					String ci = piece.substring("client_id=".length());
					// client_id is only stored when it is quoted.
					if (ci.startsWith("\"")) {
						clientId = ci.substring(1, Math.max(1, ci.length() - 1));
				    }
		        }  
			}				
		}		
	}
		  			 
	return realm;
  }

  // parse the host URL
  private String extractHost(String location) {

	int si = location.indexOf("//");
	if (si != -1) {
		int ni = location.indexOf(':', si + 2);
		int oi = location.indexOf('/', si + 2);
		if (ni == -1) {
			if (oi == -1)
				location = location.substring(si + 2);
			else
				location = location.substring(si + 2, oi);
		} else {
			// When a port is present, the cut is made at the path slash (or the end when there is
			// no path), so the port stays in the result.
			location = oi == -1 ? location.substring(si + 2) : location.substring(si + 2, oi);
		}
	} else {
		location = null;
	}
 
	return location;	
  }

  // store tokens into the context 
  private void storeTokens(Context context, Authenticator authenticator) throws InfoException {
	  
	// The token values are saved to the context and persisted at once.
	context.setSetting("OAuthAccessToken", authenticator.getAccessToken());
	  
	context.setSetting("OAuthRefreshToken", authenticator.getResponseValues().get("refresh_token"));

	context.setSetting("ExpiresIn", authenticator.getResponseValues().get("expires_in"));

	context.save();
  }
 
  /** Whether the run's connection signs in with SharePoint's ACS (AuthScheme=SharePointOAuth). */
  public static boolean isAcs(Context context) {
	Object connection = context == null ? null : context.getObject("connection");
	return connection instanceof SharePointService && PlatformUtil.equalsIgnoreCase(((SharePointService) connection).getProperty("AuthScheme"), "SharePointOAuth");
  }

  /**
   * Runs an ACS sign-in job (this app-only one, or SharePointOAuthProvider's code flow) with the
   * inputs and gives the tokens of its row to the authenticator, as a token endpoint's reply.
   */
  public static void requestToken(Context context, Cursor job, RequestParams inputs, Authenticator authenticator) throws InfoException {
	for (RequestParams row : context.execute(job, inputs)) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		String[][] names = {{"access_token", "OAuthAccessToken"}, {"refresh_token", "OAuthRefreshToken"}, {"expires_in", "ExpiresIn"}};
		for (String[] n : names) {
			if (!PlatformUtil.isNullOrEmpty(row.get(n[1]))) {
				values.put(n[0], row.get(n[1]));
			}
		}
		authenticator.setResponse(values);
	}
  }

  @Override
  public String getDescription() {
	  return null;
  }
}
