package SeldaLor;

/**
 * The single sign-on of SharePoint Online through an identity provider: the provider (the
 * AuthScheme, or SSOProvider) signs the user in at SSOLoginUrl and gives a SAML assertion, the
 * security token service (STSURL) exchanges it for a token of the site, and the site's sign-in
 * sets the FedAuth cookie, kept in cookie.
 * - ADFS and PingFederate: WS-Trust 1.3 (usernamemixed) at SSOLoginUrl.
 * - OKTA: the authentication API (/api/v1/authn at the host of SSOLoginUrl) gives a session
 *   token; SSOLoginUrl (the application's WS-Federation link) then answers with the form that
 *   carries the assertion.
 * - OneLogin: SSOProperties must give ClientId, ClientSecret and AppId of its API; its token
 *   endpoint (/auth/oauth2/v2/token at the host of SSOLoginUrl) signs the API in, and
 *   /api/2/saml_assertion gives the assertion.
 * The user and password are SSOUser and SSOPassword when given, else User and Password; SSODomain
 * is added to a user name with no domain.
 */
public class SsoCookieProvider {
    /** The FedAuth cookie ("FedAuth=...") of the last sign-in. */
    public String cookie;

    public void authenticate(Context ctx, AuthSettings settings) throws InfoException {
        String provider = PlatformUtil.orDefault(settings.get("authscheme"), "");
        // An authscheme that is none of the four providers (empty, or any other scheme) gives way
        // to SSOProvider, and to OKTA when that is empty too.
        if (!PlatformUtil.contains(new String[] {"ADFS", "OKTA", "OneLogin", "PingFederate"}, provider)) {
            provider = PlatformUtil.orDefault(settings.get("SSOProvider"), "OKTA");
        }
        String user = PlatformUtil.coalesce(settings.get("SSOUser"), settings.get("user"));
        String password = PlatformUtil.coalesce(settings.get("SSOPassword"), settings.get("password"));
        // This check runs before the domain is added, so an SSODomain alone never stands in for a
        // user.
        if (PlatformUtil.isEmpty(user) || PlatformUtil.isEmpty(password)) {
            throw new InfoException("SSO", "A user and password must be specified to sign in through " + provider + ".");
        }
        String domain = settings.get("SSODomain");
        // A user that already holds '@' keeps its own domain; "u" with SSODomain "d" becomes
        // "u@d".
        if (!PlatformUtil.isEmpty(domain) && user.indexOf('@') < 0) {
            user = user + "@" + domain;
        }
        String loginUrl = settings.get("SSOLoginUrl");
        if (PlatformUtil.isEmpty(loginUrl)) {
            throw new InfoException("SSO", "The identity provider's login URL (SSOLoginURL) is required for " + provider + ".");
        }
        String assertion;
        if (provider.equalsIgnoreCase("OKTA")) {
            assertion = okta(loginUrl, user, password, settings);
        } else if (provider.equalsIgnoreCase("OneLogin")) {
            assertion = oneLogin(loginUrl, user, password, settings);
        } else {
            // ADFS, PingFederate and any other name that SSOProvider gives all take the WS-Trust
            // path, asking for a token for urn:federation:MicrosoftOnline.
            assertion = SharePointAuth.wsTrustAssertion(loginUrl, user, password, "urn:federation:MicrosoftOnline", settings);
        }
        String root = SharePointAuth.siteRoot(PlatformUtil.coalesce(settings.get("siteurl"), settings.get("url")));
        String sts = PlatformUtil.orDefault(settings.get("STSURL"), SharePointAuth.DEFAULT_STS_URL);
        String token = SharePointAuth.securityToken(sts, root, null, null, assertion, settings);
        // The cookie is set only after every step succeeds; a thrown error leaves the previous
        // cookie in place.
        cookie = SharePointAuth.signIn(root + "/_forms/default.aspx?wa=wsignin1.0", token, "application/x-www-form-urlencoded", settings);
    }

    private static String okta(String loginUrl, String user, String password, AuthSettings settings) throws InfoException {
        // The authn API sits at the host of the login URL, whatever path the link carries.
        String authn = SharePointAuth.siteRoot(loginUrl) + "/api/v1/authn";
        HttpResponse rsp = SharePointAuth.send("POST", authn, "application/json", "{\"username\":" + json(user) + ",\"password\":" + json(password) + "}", settings, "Accept", "application/json");
        java.util.Map<String, String> v = TokenProvider.readValues(rsp.getText(null));
        if (PlatformUtil.isEmpty(v.get("sessionToken"))) {
            // The message prefers OKTA's errorSummary, then its status, then the HTTP status line.
            throw new UnauthorizedException("401", "OKTA refused the sign-in: " + PlatformUtil.coalesce(v.get("errorSummary"), v.get("status"), rsp.getStatusCode() + " " + rsp.getStatusText()));
        }
        // The session token joins any query the link already has: "?" when it has none, otherwise
        // "&".
        rsp = SharePointAuth.send("GET", loginUrl + (loginUrl.indexOf('?') < 0 ? "?" : "&") + "sessionToken=" + PlatformUtil.urlEncode(v.get("sessionToken")), null, null, settings);
        String assertion = SharePointAuth.assertionOf(SharePointAuth.unxml(rsp.getText(null)));
        if (assertion == null) {
            throw new UnauthorizedException("401", "OKTA gave no SAML assertion for the application at " + loginUrl + " (" + rsp.getStatusCode() + " " + rsp.getStatusText() + ").");
        }
        return assertion;
    }

    private static String oneLogin(String loginUrl, String user, String password, AuthSettings settings) throws InfoException {
        // Keys are matched without regard to case, so "clientid" finds ClientId.
        java.util.Map<String, String> props = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        props.putAll(ConnectionContext.parseConnectionString(settings.get("SSOProperties")));
        if (PlatformUtil.isEmpty(props.get("ClientId")) || PlatformUtil.isEmpty(props.get("AppId"))) {
            throw new InfoException("SSO", "SSOProperties must give ClientId, ClientSecret and AppId (and Subdomain) for OneLogin.");
        }
        String host = SharePointAuth.siteRoot(loginUrl);
        // Only ClientId and AppId are required; with no ClientSecret the credentials are the
        // Base64 of "ClientId:".
        String basic = java.util.Base64.getEncoder().encodeToString((props.get("ClientId") + ":" + PlatformUtil.orDefault(props.get("ClientSecret"), "")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HttpResponse rsp = SharePointAuth.send("POST", host + "/auth/oauth2/v2/token", "application/json", "{\"grant_type\":\"client_credentials\"}", settings, "Authorization", "Basic " + basic);
        String apiToken = TokenProvider.readValues(rsp.getText(null)).get("access_token");
        if (PlatformUtil.isEmpty(apiToken)) {
            throw new UnauthorizedException("401", "OneLogin refused its API credentials (" + rsp.getStatusCode() + " " + rsp.getStatusText() + ").");
        }
        String body = "{\"username_or_email\":" + json(user) + ",\"password\":" + json(password) + ",\"app_id\":" + json(props.get("AppId"))
            + ",\"subdomain\":" + json(PlatformUtil.orDefault(props.get("Subdomain"), "")) + "}";
        rsp = SharePointAuth.send("POST", host + "/api/2/saml_assertion", "application/json", body, settings, "Authorization", "Bearer " + apiToken);
        java.util.Map<String, String> v = TokenProvider.readValues(rsp.getText(null));
        String saml = v.get("data");
        // An HTTP error fails the sign-in even when a data field came back.
        if (rsp.getStatusCode() >= 400 || PlatformUtil.isEmpty(saml)) {
            throw new UnauthorizedException("401", "OneLogin refused the sign-in: " + PlatformUtil.coalesce(v.get("message"), rsp.getStatusCode() + " " + rsp.getStatusText()));
        }
        // The data field is a Base64 SAML response; the MIME decoder accepts the line breaks it
        // may hold.
        String assertion = SharePointAuth.assertionOf(new String(java.util.Base64.getMimeDecoder().decode(saml), java.nio.charset.StandardCharsets.UTF_8));
        if (assertion == null) {
            throw new UnauthorizedException("401", "OneLogin's SAML response holds no assertion.");
        }
        return assertion;
    }

    private static String json(String s) {
        return "\"" + JsonUtil.escape(s) + "\"";
    }
}
