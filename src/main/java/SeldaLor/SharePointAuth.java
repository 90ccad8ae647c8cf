package SeldaLor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cookie sign-ins of SharePoint. SharePoint Online (claims): the security token service
 * (STSURL, the identity platform's extSTS.srf when none) issues a token for the site, with the
 * user's name and password, or with the SAML assertion of the user's federation server (ADFS,
 * found through the service's GetUserRealm.srf); the token is posted to the site's
 * /_forms/default.aspx?wa=wsignin1.0, which sets the FedAuth cookie. On premises: Forms sign-in
 * through Authentication.asmx Login, an ADFS (WS-Federation) sign-in at /_trust/, or the
 * transport's Basic, Digest, NTLM and Negotiate.
 */
public class SharePointAuth {
    public static final String DEFAULT_STS_URL = "https://login.microsoftonline.com/extSTS.srf";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String[] SSO_SCHEMES = {"ADFS", "OKTA", "OneLogin", "PingFederate"};

    private SharePointAuth() {
    }

    /**
     * The FedAuth cookie ("FedAuth=...") of a SharePoint Online sign-in of the user at the site of
     * the URL. The user name gets "@ssoDomain" when it has no domain; with useSso the assertion of
     * the user's federation server is exchanged instead of the password.
     */
    public static String getCookie(String user, String password, String url, String ssoDomain, boolean useSso, RequestParams params) throws InfoException {
        String login = user;
        if (!PlatformUtil.isEmpty(ssoDomain) && user.indexOf('@') < 0) {
            login = user + "@" + ssoDomain;
        }
        String sts = PlatformUtil.orDefault(params.get("stsurl"), DEFAULT_STS_URL);
        String root = siteRoot(url);
        String token;
        if (useSso) {
            // GetUserRealm is asked at the STS's host; xml=1 asks for an XML answer, which
            // element() reads.
            String realm = send("GET", hostOf(sts) + "/GetUserRealm.srf?login=" + PlatformUtil.urlEncode(login) + "&xml=1", null, null, params).getText(null);
            String idp = element(realm, "STSAuthURL");
            // Without STSAuthURL the user has no federation server; NameSpaceType goes into the
            // message when present.
            if (PlatformUtil.isEmpty(idp)) {
                throw new UnauthorizedException("401", "The user " + login + " has no federation server (GetUserRealm: " + PlatformUtil.orDefault(element(realm, "NameSpaceType"), "no answer") + ").");
            }
            // The federation server's assertion is issued for "urn:federation:MicrosoftOnline" and
            // then exchanged at the STS with no name or password.
            token = securityToken(sts, root, null, null, wsTrustAssertion(idp, login, password, "urn:federation:MicrosoftOnline", params), params);
        } else {
            token = securityToken(sts, root, login, password, null, params);
        }
        return signIn(root + "/_forms/default.aspx?wa=wsignin1.0", token, "application/x-www-form-urlencoded", params);
    }

    /** Whether the connection signs in through an identity provider (ADFS, OKTA, OneLogin, PingFederate, or UseSSO). */
    public static boolean isSsoEnabled(SharePointService service) {
        return PlatformUtil.contains(SSO_SCHEMES, service.getProperty("AuthScheme")) || PlatformUtil.parseBoolean(service.getProperty("UseSSO"), false);
    }

    /**
     * The sign-in of an on-premises site: Forms gets the cookie of Authentication.asmx Login, ADFS
     * the FedAuth cookie of a WS-Federation sign-in at /_trust/ (with the assertion of
     * SSOLoginUrl), an OAuth scheme sends the given access token; the rest (Basic, Digest, NTLM,
     * Negotiate, None) is the transport's, with the connection's user and password.
     */
    public static void configureOnPremise(Context ctx, AuthSettings settings, BaseConnection connection) throws InfoException {
        String scheme = PlatformUtil.orDefault(connection.getProperty("AuthScheme"), "NTLM");
        String user = connection.getProperty("User");
        String password = connection.getProperty("Password");
        if (scheme.equalsIgnoreCase("FORMS")) {
            // The cookie is sent as a header, and the scheme is set to NONE so the transport adds
            // no sign-in of its own.
            useCookie(settings, formsCookie(settings.get("url"), user, password, settings));
        } else if (scheme.equalsIgnoreCase("ADFS")) {
            String root = siteRoot(settings.get("url"));
            String assertion = wsTrustAssertion(connection.getProperty("SSOLoginUrl"), user, password, root + "/_trust/", settings);
            // wresult wraps the assertion in a RequestSecurityTokenResponse; wctx carries the site
            // URL.
            String form = "wa=wsignin1.0&wctx=" + PlatformUtil.urlEncode(settings.get("url")) + "&wresult=" + PlatformUtil.urlEncode(
                "<t:RequestSecurityTokenResponse xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestedSecurityToken>" + assertion + "</t:RequestedSecurityToken></t:RequestSecurityTokenResponse>");
            useCookie(settings, signIn(root + "/_trust/", form, "application/x-www-form-urlencoded", settings));
        } else if (PlatformUtil.contains(new String[] {"OAUTH", "AzureAD", "SharePointOAuth", "OAuthJWT", "AzureServicePrincipal"}, scheme)) {
            // The access token comes from the main property, else from the alternate one; NONE
            // means only that token is sent.
            settings.set(ConnectionProperty.PROPERTY_NAME, PlatformUtil.coalesce(connection.getProperty(ConnectionProperty.PROPERTY_NAME), connection.getProperty(ConnectionProperty.ALTERNATE_PROPERTY_NAME)));
            settings.set("authscheme", "NONE");
        } else {
            // NONE where ConnectionSettings.configure signed in already (the SharePoint Online cookie, the SAP logons)
            settings.set("authscheme", PlatformUtil.orDefault(settings.get("authscheme"), scheme));
            settings.set("user", user);
            settings.set("password", password);
        }
    }

    /** The cookie ("FedAuth=...") of a Forms sign-in of the user at the site (of a REST URL, the part before _api/): Authentication.asmx Login. */
    public static String formsCookie(String url, String user, String password, RequestParams params) throws InfoException {
        String root = PlatformUtil.normalizeUrl(url.replaceFirst("(?i)/_api(/.*)?$", ""), true);
        String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Login xmlns=\"" + SoapClient.SP_NS + "\"><username>"
            + xml(user) + "</username><password>" + xml(password) + "</password></Login></soap:Body></soap:Envelope>";
        HttpResponse rsp = send("POST", siteOf(root) + "/_vti_bin/Authentication.asmx", "text/xml; charset=utf-8", body, params, "SOAPAction", "\"" + SoapClient.SP_NS + "Login\"");
        String result = rsp.getText(null);
        String error = element(result, "ErrorCode");
        // A missing ErrorCode is refused too; the message then gives the HTTP status.
        if (!"NoError".equalsIgnoreCase(error)) {
            throw new UnauthorizedException("401", "The Forms sign-in was refused: " + PlatformUtil.orDefault(error, rsp.getStatusCode() + " " + rsp.getStatusText()));
        }
        // The cookie name comes from the answer, or is FedAuth when the answer gives none.
        return cookie(rsp, PlatformUtil.orDefault(element(result, "CookieName"), "FedAuth"));
    }

    private static void useCookie(AuthSettings settings, String cookie) {
        // Added as a name and value pair; add keeps any headers already set.
        settings.add("header:name", "Cookie");
        settings.add("header:value", cookie);
        settings.set("authscheme", "NONE");
    }

    /**
     * The SAML assertion a WS-Trust 1.3 server (ADFS or PingFederate, usernamemixed) issues for the
     * user's name and password, for the party of appliesTo.
     */
    public static String wsTrustAssertion(String url, String user, String password, String appliesTo, RequestParams params) throws InfoException {
        if (PlatformUtil.isEmpty(url)) {
            // Fails before any request when no login URL is given.
            throw new InfoException("SSO", "The identity provider's login URL (SSOLoginURL) is required.");
        }
        String body = "<s:Envelope xmlns:s=\"" + SOAP12 + "\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
            + "<a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action><a:To s:mustUnderstand=\"1\">" + xml(url) + "</a:To>"
            + usernameToken(user, password) + "</s:Header><s:Body><trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
            + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>" + xml(appliesTo) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
            + "<trust:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Bearer</trust:KeyType><trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>"
            + "</trust:RequestSecurityToken></s:Body></s:Envelope>";
        HttpResponse rsp = send("POST", url, "application/soap+xml; charset=utf-8", body, params);
        String text = rsp.getText(null);
        String assertion = assertionOf(text);
        // No assertion in the answer means a refusal; the reason is taken from its fault.
        if (assertion == null) {
            throw new UnauthorizedException("401", "The identity provider refused the sign-in: " + faultOf(rsp, text));
        }
        return assertion;
    }

    /**
     * The security token (BinarySecurityToken) the STS issues for the site root: for the user's
     * name and password, or for a SAML assertion when one is given.
     */
    public static String securityToken(String sts, String root, String user, String password, String assertion, RequestParams params) throws InfoException {
        // With an assertion, that assertion is the Security header instead of a UsernameToken.
        String security = assertion != null ? "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + WSSE + "\">" + assertion + "</o:Security>" : usernameToken(user, password);
        String body = "<s:Envelope xmlns:s=\"" + SOAP12 + "\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
            + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
            + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo><a:To s:mustUnderstand=\"1\">" + xml(sts) + "</a:To>"
            + security + "</s:Header><s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
            + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>" + xml(root) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
            + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType><t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
            + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";
        HttpResponse rsp = send("POST", sts, "application/soap+xml; charset=utf-8", body, params);
        String text = rsp.getText(null);
        String token = element(text, "BinarySecurityToken");
        // An empty token counts as a refusal too.
        if (PlatformUtil.isEmpty(token)) {
            throw new UnauthorizedException("401", "The security token service refused the sign-in: " + faultOf(rsp, text));
        }
        return token;
    }

    /** Posts the sign-in form or token to the URL and returns the FedAuth cookie it sets ("FedAuth=..."). */
    public static String signIn(String url, String body, String contentType, RequestParams params) throws InfoException {
        HttpResponse rsp = send("POST", url, contentType, body, params);
        // 400 and above is refused. Redirects are not followed, so a cookie set on a redirect
        // answer is read from this response.
        if (rsp.getStatusCode() >= 400) {
            throw new UnauthorizedException(String.valueOf(rsp.getStatusCode()), "The site refused the sign-in: " + rsp.getStatusCode() + " " + rsp.getStatusText());
        }
        return cookie(rsp, "FedAuth");
    }

    /** "name=value" of the cookie the response sets; an error when it sets none. */
    static String cookie(HttpResponse rsp, String name) throws InfoException {
        // Matches the name at the start or after , or ;. "FedAuth=abc; path=/" gives
        // "FedAuth=abc". An empty value counts as no cookie.
        Matcher m = Pattern.compile("(?:^|[,;]\\s*)" + Pattern.quote(name) + "=([^;,\\s]*)").matcher(PlatformUtil.orDefault(rsp.getHeaders().get("set-cookie"), ""));
        if (!m.find() || m.group(1).isEmpty()) {
            throw new UnauthorizedException("401", "The sign-in gave no " + name + " cookie (" + rsp.getStatusCode() + " " + rsp.getStatusText() + ").");
        }
        return name + "=" + m.group(1);
    }

    /** Sends a request of a sign-in with the proxy, firewall and timeout settings of the params; no redirect is followed. */
    static HttpResponse send(String verb, String url, String contentType, String body, RequestParams params, String... headers) throws InfoException {
        AuthSettings s = SettingsFactory.create();
        if (params != null) {
            // Only proxy_*, firewall_* and timeout settings are carried over; the connection's
            // credentials and URL are not.
            for (Object n : params.getParams().listNames("*", false)) {
                String name = ((String) n).toLowerCase();
                if (name.startsWith("proxy_") || name.startsWith("firewall_") || name.equals("timeout")) {
                    s.set(name, params.get(name));
                }
            }
        }
        s.set("url", url);
        // NONE: the transport adds no sign-in; the credentials travel in the body.
        s.set("authscheme", "NONE");
        s.set("followredirects", "false");
        HttpRequest request = new HttpRequest(s);
        if (contentType != null) {
            request.setContentType(contentType);
        }
        // Headers come as name and value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        HttpResponse rsp = new HttpResponse(request);
        rsp.setBody(body);
        try {
            rsp.execute();
        } finally {
            // Closed even when execute throws.
            rsp.close();
        }
        return rsp;
    }

    static String usernameToken(String user, String password) {
        return "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + WSSE + "\"><o:UsernameToken><o:Username>" + xml(user) + "</o:Username><o:Password>"
            + xml(password) + "</o:Password></o:UsernameToken></o:Security>";
    }

    /** The first saml:Assertion element of the text, as it is written. */
    static String assertionOf(String text) {
        // Lazy and DOTALL; the closing tag must use the same prefix as the opening one. The
        // assertion is returned as written.
        Matcher m = Pattern.compile("<((?:\\w+:)?)Assertion\\b.*?</\\1Assertion>", Pattern.DOTALL).matcher(text == null ? "" : text);
        return m.find() ? m.group() : null;
    }

    /** The text of the first element of the local name (any prefix), with its entities read; null when none. */
    static String element(String text, String localName) {
        // localName goes into the pattern as it is, so callers pass plain words. Entities are read
        // only in the matched text.
        Matcher m = Pattern.compile("<(\\w+:)?" + localName + "\\b[^>]*>(.*?)</(\\w+:)?" + localName + ">", Pattern.DOTALL).matcher(text == null ? "" : text);
        return m.find() ? unxml(m.group(2).trim()) : null;
    }

    private static String faultOf(HttpResponse rsp, String text) {
        // The first fault text found is used (text, Text, faultstring), else the HTTP status.
        return PlatformUtil.coalesce(element(text, "text"), element(text, "Text"), element(text, "faultstring"), rsp.getStatusCode() + " " + rsp.getStatusText());
    }

    static String xml(String s) {
        // & is replaced first, so the entities added after it are not escaped twice. Null gives
        // "".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unxml(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** scheme://host[:port] of the URL. */
    static String siteRoot(String url) throws InfoException {
        try {
            java.net.URI u = new java.net.URI(url.trim());
            return u.getScheme() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
        } catch (Exception e) {
            // Any failure, a null URL included, ends up as this InfoException.
            throw new InfoException("500", "The site URL '" + url + "' is not valid.");
        }
    }

    private static String hostOf(String url) throws InfoException {
        return siteRoot(url);
    }

    private static String siteOf(String url) {
        // Only one trailing slash is removed.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
