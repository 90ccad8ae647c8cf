package SeldaLor;

/**
 * The OAuth settings of a sign-in against Azure AD (Microsoft identity platform): the client, the
 * callback, the grant and the endpoints of the tenant. The endpoints are the identity platform's
 * own for AzureTenant ("common" when none) in the AzureEnvironment, unless OAuthAuthorizationUrl,
 * OAuthAccessTokenUrl or OAuthRefreshTokenURL name others.
 *
 * Without OAuthClientId the program's own application would sign in; its client values are held
 * encrypted (getPrimarySecret, getSecondarySecret) and are not opened here, so OAuthClientId and
 * OAuthClientSecret must be given.
 */
public abstract class BaseAuthenticator {
    /** The embedded (encrypted) client id of the program's own application. */
    public abstract String getPrimarySecret();

    /** The embedded (encrypted) client secret of the program's own application. */
    public abstract String getSecondarySecret();

    /** The sign-in host of the Azure environment (GLOBAL, CHINA or USGOVT). */
    public static String getLoginHost(String environment) {
        // A null environment counts as GLOBAL; trimming and upper-casing let " china " or "usgovt"
        // match too.
        String e = PlatformUtil.orDefault(environment, "GLOBAL").trim().toUpperCase();
        if (e.equals("CHINA")) {
            return "https://login.chinacloudapi.cn/";
        }
        // A prefix test, so USGOV, USGOVT and any other name starting with USGOV take the US
        // government host.
        if (e.startsWith("USGOV")) {
            return "https://login.microsoftonline.us/";
        }
        // Any unrecognized environment falls back to the global host rather than failing.
        return "https://login.microsoftonline.com/";
    }

    /**
     * The OAuth settings of the run: its inputs (CallbackUrl, Scope, State, Prompt, Verifier,
     * GrantType, OAuthRefreshToken, OAuthJWTCert and its type and password) over the connection's, the client, the endpoints
     * and the OAuthParams (as OAuthParam:name).
     */
    public AuthSettings buildSettings(Context ctx) throws InfoException {
        AuthSettings all = ctx.getSettings();
        AuthSettings settings = ctx.createSettings();
        String[][] names = {{"url", "url", "URL"}, {"callbackurl", "CallbackUrl", "CallbackURL"}, {"state", "State", "state"},
            {"prompt", "Prompt", "prompt"}, {"verifier", "Verifier", "OAuthVerifier"}, {"granttype", "GrantType", "OAuthGrantType"},
            {"oauthrefreshtoken", "OAuthRefreshToken", "OAuthRefreshToken"}, {"initiateoauth", "InitiateOAuth", "InitiateOAuth"},
            {"oauthclientid", "OAuthClientId", "OAuthClientID"}, {"oauthclientsecret", "OAuthClientSecret", "OAuthClientSecret"},
            {"oauthjwtcert", "OAuthJWTCert", "OAuthJWTCert"}, {"oauthjwtcerttype", "OAuthJWTCertType", "OAuthJWTCertType"}, {"oauthjwtcertpassword", "OAuthJWTCertPassword", "OAuthJWTCertPassword"}};
        for (String[] n : names) {
            // The run's own input wins, then the connection setting under its usual name, then
            // under its alternate spelling; an empty result leaves the key unset.
            String v = PlatformUtil.coalesce(ctx.getValue(n[1]), all.get(n[1]), all.get(n[2]));
            if (!PlatformUtil.isEmpty(v)) {
                settings.set(n[0], v);
            }
        }
        // The OAuthParams are added only when the connection gives any.
        if (!PlatformUtil.isEmpty(all.get("OAuthParams"))) {
            ConnectionSettings.putOAuthParams(settings, all.get("OAuthParams"));
        }
        // A site given as "url" wins over the connection's siteurl.
        String siteUrl = PlatformUtil.coalesce(settings.get("url"), all.get("siteurl"));
        if (!PlatformUtil.isEmpty(siteUrl)) {
            settings.set("url", siteUrl);
        }
        // The Scope of the inputs or the connection; NONE is none.
        String scope = ctx.getValue("Scope");
        if (!PlatformUtil.isEmpty(scope) && !scope.equalsIgnoreCase("NONE")) {
            settings.set("scope", scope);
        }
        // This check fails before any endpoint is built, so a missing client id never yields a
        // half-filled settings object.
        if (PlatformUtil.isEmpty(settings.get("oauthclientid"))) {
            throw new InfoException("OAuth", "OAuthClientId and OAuthClientSecret must be given: the program's own OAuth application is"
                + " held encrypted and is not available here.");
        }
        String tenant = PlatformUtil.orDefault(PlatformUtil.coalesce(all.get("AzureTenant"), all.get("AzureADTenant")), "common");
        // Only OAuthVersion "1.0" drops the version segment; any other value, or none, gives the
        // v2.0 endpoints.
        String v1 = PlatformUtil.equalsIgnoreCase(all.get("OAuthVersion"), "1.0") ? "" : "/v2.0";
        // For example, with no tenant and no version this is the login host plus
        // common/oauth2/v2.0, so the token URL ends in common/oauth2/v2.0/token.
        String base = getLoginHost(all.get("AzureEnvironment")) + tenant + "/oauth2" + v1;
        settings.set("authorizationurl", PlatformUtil.orDefault(all.get("OAuthAuthorizationUrl"), base + "/authorize"));
        settings.set("tokenurl", PlatformUtil.orDefault(all.get("OAuthAccessTokenUrl"), base + "/token"));
        // This falls back to the token URL just set, which may itself be an OAuthAccessTokenUrl
        // override.
        settings.set("refreshtokenurl", PlatformUtil.orDefault(all.get("OAuthRefreshTokenURL"), settings.get("tokenurl")));
        // The admin consent path has no oauth2 segment: host plus tenant plus version segment plus
        // /adminconsent, for example common/v2.0/adminconsent.
        settings.set("adminconsenturl", getLoginHost(all.get("AzureEnvironment")) + tenant + v1 + "/adminconsent");
        return settings;
    }

    /** An OAuth client over the settings (see buildSettings), running in the context. */
    public Authenticator createAuthenticator(Context ctx, AuthSettings settings) {
        Authenticator auth = Authenticator.create(settings);
        auth.setContext(ctx);
        auth.setClientId(settings.get("oauthclientid"));
        auth.setClientSecret(settings.get("oauthclientsecret"));
        auth.setCallbackUrl(settings.get("callbackurl"));
        auth.setAuthorizeUrl(settings.get("authorizationurl"));
        auth.setTokenUrl(settings.get("tokenurl"));
        // The version defaults to 2.0 when the settings carry no oauthendpointversion.
        auth.setVersion(PlatformUtil.orDefault(settings.get("oauthendpointversion"), "2.0"));
        return auth;
    }
}
