package SeldaLor;

import java.util.Hashtable;
import java.util.Map;

/**
 * An OAuth 2 client: the sign-in settings of a request (the OAuth settings and tokens of its
 * params or context), the endpoints and client values set on it, and the values the token
 * endpoint gave back. A token given as "token" or OAuthAccessToken is used as it is while it has
 * not expired; an expired one is refreshed with OAuthRefreshToken when InitiateOAuth allows it.
 */
public class Authenticator {
    /**
     * May be null; getSetting then reads only the context.
     */
    private final RequestParams params;
    private Context context;
    private String grantType;
    private String clientId;
    private String clientSecret;
    private String callbackUrl;
    private String tokenUrl;
    private String accessTokenUrl;
    private String authorizeUrl;
    private String version = "2.0";
    private String successMessage;
    private String failureMessage;
    private Hashtable<String, String> parameters = new Hashtable<>();
    private final Hashtable<String, String> responseValues = new Hashtable<>();
    private String accessToken;

    protected Authenticator(RequestParams params) {
        this.params = params;
    }

    public static Authenticator create(RequestParams params) {
        return new Authenticator(params);
    }

    public static Authenticator create(Context context) {
        Authenticator a = new Authenticator(context.getRequestParams());
        a.setContext(context);
        return a;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getSetting(String name) {
        String v = params == null ? null : params.get(name);
        // A param value wins over the context's even when it is empty. Only a null param value
        // falls through to the context.
        return v == null && context != null ? context.getValue(name) : v;
    }

    /**
     * Unlike getSetting, an empty value counts as missing here, so the next name is tried.
     */
    private String setting(String... names) {
        for (String n : names) {
            String v = getSetting(n);
            if (!PlatformUtil.isEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    public void setGrantType(String grantType) { this.grantType = grantType; }

    /** CODE, CLIENT, PASSWORD or REFRESH: the one set, else the settings' GrantType, else CODE. */
    public String getGrantType() {
        // Upper-cased, so "client" and "CLIENT" compare alike.
        return PlatformUtil.orDefault(PlatformUtil.coalesce(grantType, setting("granttype", "oauthgranttype")), "CODE").toUpperCase();
    }

    public void setClientId(String clientId) { this.clientId = clientId; }

    public String getClientId() { return PlatformUtil.coalesce(clientId, setting("oauthclientid", "client_id")); }

    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }

    public String getClientSecret() { return PlatformUtil.coalesce(clientSecret, setting("oauthclientsecret", "client_secret")); }

    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }

    public String getCallbackUrl() { return PlatformUtil.coalesce(callbackUrl, setting("callbackurl")); }

    /** The token endpoint the flow names (for example the one of the tenant's realm). */
    public void setTokenUrl(String tokenUrl) { this.tokenUrl = tokenUrl; }

    /** A token endpoint given by the caller's settings; it is used instead of the flow's own. */
    public void setAccessTokenUrl(String accessTokenUrl) { this.accessTokenUrl = accessTokenUrl; }

    /** Where tokens are asked for: the given access token URL (or OAuthAccessTokenUrl), else the flow's. */
    public String getTokenUrl() {
        // The URL set by the caller wins, then the settings' URL, then the flow's own URL.
        return PlatformUtil.coalesce(accessTokenUrl, setting("oauthaccesstokenurl", "access_token_url"), tokenUrl);
    }

    /** Where tokens are refreshed: OAuthRefreshTokenURL, else the token URL. */
    public String getRefreshTokenUrl() {
        return PlatformUtil.coalesce(setting("oauthrefreshtokenurl", "refreshtokenurl"), getTokenUrl());
    }

    public void setAuthorizeUrl(String authorizeUrl) { this.authorizeUrl = authorizeUrl; }

    /**
     * Here the setting wins over the URL set on the object, the reverse of getTokenUrl.
     */
    public String getAuthorizeUrl() { return PlatformUtil.coalesce(setting("oauthauthorizationurl"), authorizeUrl); }

    public void setVersion(String version) { this.version = version; }

    public String getVersion() { return version; }

    /** The page text shown at the callback when the user's sign-in worked or failed. */
    public void setSuccessMessage(String message) { this.successMessage = message; }

    public String getSuccessMessage() { return successMessage; }

    public void setFailureMessage(String message) { this.failureMessage = message; }

    public String getFailureMessage() { return failureMessage; }

    /** Extra form values of the token request (resource, client_id, ...); they win over the flow's own. */
    public void setParameters(Hashtable params) {
        // Replaces all earlier extra values. Keys and values are kept as their String.valueOf
        // text.
        this.parameters = new Hashtable<>();
        for (Object k : params.keySet()) {
            parameters.put(String.valueOf(k), String.valueOf(params.get(k)));
        }
    }

    /** The extra values of the authorization URL and the token request: the settings' OAuthParam:name ones, then those set. */
    public Hashtable<String, String> getParameters() {
        Hashtable<String, String> all = new Hashtable<>();
        // "OAuthParam:resource" gives the key "resource". Values from setParameters are added
        // afterwards and win on a clash.
        for (Object n : params == null ? new java.util.Vector<>() : params.getParams().listNames("oauthparam:*")) {
            all.put(((String) n).substring("oauthparam:".length()), params.get((String) n));
        }
        all.putAll(parameters);
        return all;
    }

    /** The scalar values of the token endpoint's last reply (access_token, refresh_token, expires_in, ...). */
    public Hashtable<String, String> getResponseValues() { return responseValues; }

    /**
     * The same map as getResponseValues.
     */
    public Hashtable<String, String> getResponseParameters() { return responseValues; }

    /** Takes the token endpoint's reply: its values and the access token it gives. */
    public void setResponse(Map<String, String> values) {
        // Cleared first, so values of an earlier reply don't linger.
        responseValues.clear();
        responseValues.putAll(values);
        // A reply without access_token clears the received token, so getAccessToken falls back to
        // the settings.
        accessToken = values.get("access_token");
    }

    /**
     * The access token: the one received, else the one of the settings while it has not expired.
     * An expired or missing token is refreshed when a refresh token is known and InitiateOAuth is
     * REFRESH or GETANDREFRESH; with GETANDREFRESH and a CLIENT or PASSWORD grant a missing one is
     * asked for (of SharePoint's ACS with AuthScheme=SharePointOAuth). An expired token that can't
     * be renewed is sent as it is, for the service to judge.
     */
    public String getAccessToken() throws InfoException {
        // A received token is returned without any expiry check.
        if (!PlatformUtil.isEmpty(accessToken)) {
            return accessToken;
        }
        String token = setting("token", "oauthaccesstoken");
        // A missing token does not count as expired.
        boolean expired = !PlatformUtil.isEmpty(token) && isExpired();
        if (PlatformUtil.isEmpty(token) || expired) {
            // InitiateOAuth defaults to OFF, and then nothing is asked for.
            String initiate = PlatformUtil.orDefault(setting("initiateoauth"), "OFF").toUpperCase();
            boolean renew = initiate.equals("REFRESH") || initiate.equals("GETANDREFRESH");
            if (renew && !PlatformUtil.isEmpty(setting("oauthrefreshtoken", "refresh_token"))) {
                // The grant stays REFRESH on this object for later calls.
                setGrantType("REFRESH");
                TokenProvider.requestToken(this, context, true, 0);
                TokenProvider.store(context, this);
                return accessToken;
            }
            String grant = getGrantType();
            if (initiate.equals("GETANDREFRESH") && (grant.equals("CLIENT") || grant.equals("PASSWORD"))) {
                if (SharePointAuthenticator.isAcs(context)) {
                    // SharePoint's ACS: the app-only token for the realm of the site's challenge
                    SharePointAuthenticator.requestToken(context, new SharePointAuthenticator(), null, this);
                } else {
                    TokenProvider.requestToken(this, context, true, 0);
                }
                TokenProvider.store(context, this);
                return accessToken;
            }
        }
        // Reached only when no renewal happened; an expired token is then returned as it is.
        if (PlatformUtil.isEmpty(token)) {
            throw new UnauthorizedException("401", "No OAuth access token is set (OAuthAccessToken).");
        }
        return token;
    }

    /**
     * Whether the settings' token has run out: OAuthTokenTimestamp (milliseconds) plus
     * OAuthExpiresIn (seconds) lies in the past. Without both numbers it has not.
     */
    public boolean isExpired() {
        long expiresIn = toLong(setting("oauthexpiresin", "expires_in"), -1);
        long stamp = toLong(setting("oauthtokentimestamp"), -1);
        // Example: stamp 1,000,000 and expiresIn 3600 expire at 4,600,000 ms. expiresIn 0 expires
        // at once. A stamp of 0 or none never expires.
        return expiresIn >= 0 && stamp > 0 && System.currentTimeMillis() >= stamp + expiresIn * 1000;
    }

    private static long toLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The token type the service gave with the token ("Bearer" when none). */
    public String getTokenType() {
        String type = PlatformUtil.coalesce(responseValues.get("token_type"), getSetting("token_type"));
        // Any case of "bearer" becomes "Bearer"; other types are returned as given.
        return PlatformUtil.isEmpty(type) || type.equalsIgnoreCase("bearer") ? "Bearer" : type;
    }
}
