package SeldaLor;

/**
 * A job of the OAuth operations (GetOAuthAuthorizationURL, GetOAuthAccessToken,
 * RefreshOAuthAccessToken, GetAdminOAuthAuthorizationURL). The step is the one the input
 * operationName names, else the authenticator's own (AuthURL, AccessToken or AdminAuthURL). It
 * outputs URL, or OAuthAccessToken, OAuthRefreshToken and ExpiresIn. With AuthScheme=SharePointOAuth
 * the tokens come from SharePoint's ACS (SharePointAuthenticator for AuthMode APP, else
 * SharePointOAuthProvider's code flow) and the URL is the site's consent page. The REST scripts' other
 * operation names run through RestOperations; an unknown one is refused.
 */
public abstract class AuthOperation implements Cursor {

    /** The URL of the resource the sign-in is for (the SharePoint site). */
    public abstract String buildAuthUrl(SharePointService service, BaseAuthenticator authenticator);

    /**
     * Runs the step that operationName names. The order of the tests matters: "refresh" is checked
     * before "accesstoken", and "admin" before the exact authorization URL names.
     */
    public void authenticate(Context context, BaseAuthenticator authenticator) throws InfoException {
        // The REST scripts call their other operations (GetCurrentUser, CheckInDocument, ...) through the same job.
        if (RestOperations.run(context)) {
            return;
        }
        Object connection = context.getObject("connection");
        if (!(connection instanceof SharePointService)) {
            throw new InfoException("OAuth", "The OAuth operations need the SharePoint connection of the run.");
        }
        SharePointService service = (SharePointService) connection;
        AuthSettings settings = authenticator.buildSettings(context);
        // The settings carry the site URL into createAuthenticator.
        settings.set("url", buildAuthUrl(service, authenticator));
        Authenticator auth = authenticator.createAuthenticator(context, settings);
        String kind = authenticator instanceof OAuthAuthenticator ? ((OAuthAuthenticator) authenticator).authUrl : "AuthURL";
        // The step name is compared in lower case. With no operationName, the authenticator's own
        // kind is used.
        String step = PlatformUtil.orDefault(context.getValue("operationName"), kind).toLowerCase();
        // A REFRESH grant in the settings wins over any step name. "RefreshOAuthAccessToken" also
        // contains "accesstoken", so this test has to come first.
        if (PlatformUtil.equalsIgnoreCase(settings.get("granttype"), "REFRESH") || step.contains("refresh")) {
            auth.setGrantType("REFRESH");
            TokenProvider.requestToken(auth, context, true, TokenProvider.FLOW_GRANT);
            output(context, auth);
        } else if (step.contains("accesstoken") && SharePointAuthenticator.isAcs(context)) {
            // SharePoint's ACS, for the realm of the site's challenge: app-only (AuthMode APP or the CLIENT grant), else the code flow
            RequestParams in = context.getRequestParams();
            // The ACS request takes its client_id from the request params.
            in.put("client_id", auth.getClientId());
            boolean app = PlatformUtil.equalsIgnoreCase(context.getValue("AuthMode"), "APP") || PlatformUtil.equalsIgnoreCase(settings.get("granttype"), "CLIENT");
            SharePointAuthenticator.requestToken(context, app ? new SharePointAuthenticator() : new SharePointOAuthProvider(), in, auth);
            output(context, auth);
        } else if (step.contains("accesstoken")) {
            TokenProvider.requestToken(auth, context, true, TokenProvider.FLOW_USER);
            output(context, auth);
        } else if (step.contains("admin")) {
            String url = settings.get("adminconsenturl");
            auth.setAuthorizeUrl(url);
            // A LinkedHashMap keeps the query in the order client_id, scope, redirect_uri, state.
            java.util.Map<String, String> q = new java.util.LinkedHashMap<>();
            q.put("client_id", auth.getClientId());
            q.put("scope", settings.get("scope"));
            q.put("redirect_uri", auth.getCallbackUrl());
            q.put("state", settings.get("state"));
            context.setValue("URL", url + "?" + TokenProvider.encodeForm(q));
            context.addRow();
        } else if (step.equals("authurl") || step.equals("getoauthauthorizationurl")) {
            context.setValue("URL", TokenProvider.authorizationUrl(SharePointAuthenticator.isAcs(context) ? SharePointOAuthProvider.createAuthRequest(context) : auth));
            context.addRow();
        } else {
            throw new InfoException("rsb:call", "The operation " + context.getValue("operationName") + " is not an OAuth operation and is not available in this program.");
        }
    }

    /**
     * Writes one output row with the token values and stores the tokens. A reply without
     * refresh_token or expires_in leaves those outputs null.
     */
    private static void output(Context context, Authenticator auth) throws InfoException {
        context.setValue("OAuthAccessToken", auth.getAccessToken());
        context.setValue("OAuthRefreshToken", auth.getResponseValues().get("refresh_token"));
        context.setValue("ExpiresIn", auth.getResponseValues().get("expires_in"));
        TokenProvider.store(context, auth);
        context.addRow();
    }
}
