package SeldaLor;

import java.util.Hashtable;
import java.util.Map;

/**
 * One HTTP request of the OData and HTTP jobs: its URL, headers and the connection settings it
 * is sent with. The transport (proxy, firewall, TLS, client certificate, Basic, Digest, NTLM and
 * Negotiate sign-in) is the SharePoint clients' own (SoapClient). Header names are kept in lower
 * case, as getHeaders shows them.
 */
public class HttpRequest extends SoapClient {
    /**
     * Keys are lower-cased, so a header added again under any case replaces the earlier one.
     * Hashtable refuses nulls, hence the null check in addHeader.
     */
    private final Hashtable<String, String> headers = new Hashtable<>();
    private boolean hideTag;

    public HttpRequest() {
    }

    /**
     * A request with the settings of the record: url, user, password, authscheme, stsurl, timeout,
     * proxy_* and firewall_* settings, followredirects, the header:name#/header:value# pairs and
     * the cookie:* values.
     */
    public HttpRequest(AuthSettings settings) throws InfoException {
        // A null record leaves the request with the transport's defaults and no URL set here.
        if (settings == null) {
            return;
        }
        setUrl(settings.get("url"));
        // 60 is the timeout used when the record gives none.
        setTimeout(PlatformUtil.parseInt(settings.get("timeout"), 60));
        setUser(settings.get("user"));
        setPassword(settings.get("password"));
        // This goes through authSchemeOf directly, so "bearer" in the record maps to None and adds
        // no Authorization header.
        setAuthScheme(authSchemeOf(settings.get("authscheme")));
        if (!PlatformUtil.isEmpty(settings.get("stsurl"))) {
            // the SharePoint Online sign-in (signIn) asks this security token service
            configure("STSURL=" + settings.get("stsurl"));
        }
        // Proxy port, user and password are read only when a proxy server is named. The port falls
        // back to 80.
        if (!PlatformUtil.isEmpty(settings.get("proxy_server"))) {
            setProxyServer(settings.get("proxy_server"));
            setProxyPort(PlatformUtil.parseInt(settings.get("proxy_port"), 80));
            setProxyUser(settings.get("proxy_user"));
            setProxyPassword(settings.get("proxy_password"));
        }
        // Auto-detection is set whether or not a proxy server is named.
        setProxyAutoDetect(PlatformUtil.parseBoolean(settings.get("proxy_auto"), false));
        if (!PlatformUtil.isEmpty(settings.get("firewall_server"))) {
            setFirewallHost(settings.get("firewall_server"));
            setFirewallPort(PlatformUtil.parseInt(settings.get("firewall_port"), 0));
            setFirewallUser(settings.get("firewall_user"));
            setFirewallPassword(settings.get("firewall_password"));
            String type = PlatformUtil.orDefault(settings.get("firewall_type"), "NONE").toUpperCase();
            // TUNNEL is 1, SOCKS4 is 2, SOCKS5 is 3. Anything else, NONE included, is 0.
            setFirewallType(type.equals("TUNNEL") ? 1 : type.equals("SOCKS4") ? 2 : type.equals("SOCKS5") ? 3 : 0);
        }
        // Redirects are followed unless followredirects says false.
        configure("FollowRedirects=" + (PlatformUtil.parseBoolean(settings.get("followredirects"), true) ? "1" : "0"));
        ParamSet values = settings.getParams();
        java.util.Vector names = values.getValues("header:name", false);
        java.util.Vector hv = values.getValues("header:value", false);
        // Names and values pair up by position, and pairs past the shorter list are dropped. A
        // pair with an empty name is skipped.
        for (int i = 0; names != null && hv != null && i < Math.min(names.size(), hv.size()); i++) {
            if (!PlatformUtil.isEmpty((String) names.get(i))) {
                addHeader((String) names.get(i), (String) hv.get(i));
            }
        }
        StringBuilder cookies = new StringBuilder();
        for (Object n : values.listNames("cookie:*", false)) {
            // Seven characters strip the "cookie:" prefix, so "cookie:sid" gives the cookie name
            // "sid".
            String name = ((String) n).substring(7);
            if (!name.isEmpty()) {
                cookies.append(cookies.length() > 0 ? "; " : "").append(name).append('=').append(values.getValue((String) n));
            }
        }
        if (!PlatformUtil.isEmpty(settings.get("cookies"))) {
            // The raw cookies setting goes after the cookie:* values, for example "sid=1; a=b".
            cookies.append(cookies.length() > 0 ? "; " : "").append(settings.get("cookies"));
        }
        if (cookies.length() > 0) {
            addHeader("Cookie", cookies.toString());
        }
    }

    /** A request with the settings of the record (see the AuthSettings form). */
    public HttpRequest(RequestParams settings) throws InfoException {
        // Other parameter sets are read through UserAuth over their params. Null passes through
        // and gives an unset request.
        this(settings == null || settings instanceof AuthSettings ? (AuthSettings) settings : new UserAuth(settings.getParams()));
    }

    /**
     * Sets the auth scheme by name. "Bearer" sends an Authorization header with the bearer scheme
     * and no token, the request a site answers with its WWW-Authenticate challenge.
     */
    public void setAuthScheme(String name) throws InfoException {
        // The scheme name is trimmed and compared case-insensitively.
        if ("bearer".equalsIgnoreCase(name == null ? "" : name.trim())) {
            setAuthScheme(SharePointSettings.AUTH_NONE);
            // The header is stored lower-case and replaces any earlier Authorization value.
            addHeader("authorization", "Bearer");
        } else {
            setAuthScheme(authSchemeOf(name));
        }
    }

    public void setAuthType(String name) throws InfoException { setAuthScheme(name); }

    /** The transport's number of an auth scheme name; an empty name is None. */
    public static int authSchemeOf(String name) throws InfoException {
        // A null name counts as "none". Unknown names give None rather than an error.
        String s = PlatformUtil.orDefault(name, "none").trim().toLowerCase();
        switch (s) {
            case "": case "none": return SharePointSettings.AUTH_NONE;
            case "basic": return SharePointSettings.AUTH_BASIC;
            case "digest": return SharePointSettings.AUTH_DIGEST;
            case "ntlm": return SharePointSettings.AUTH_NTLM;
            case "negotiate": return SharePointSettings.AUTH_NEGOTIATE;
            case "forms": return SharePointSettings.AUTH_FORMS;
            case "sharepointonline": case "online": return SharePointSettings.AUTH_ONLINE;
            case "proprietary": return SharePointSettings.AUTH_PROPRIETARY;
            default:
                // OAuth, AzureAD and the like sign in through a token header of their own.
                return SharePointSettings.AUTH_NONE;
        }
    }

    /** Appends the path to the request's URL. */
    public void setPath(String path) {
        if (PlatformUtil.isEmpty(path)) {
            return;
        }
        String base = getUrl();
        // An absolute path, or an empty base URL, replaces the URL outright.
        if (path.startsWith("http://") || path.startsWith("https://") || base.isEmpty()) {
            setUrl(path);
        } else if (base.endsWith("/") && path.startsWith("/")) {
            setUrl(base + path.substring(1));
        } else {
            setUrl(base + (base.endsWith("/") || path.startsWith("/") || path.startsWith("?") ? "" : "/") + path);
        }
    }

    public void addHeader(String name, String value) {
        // A null name or value adds nothing.
        if (name != null && value != null) {
            headers.put(name.toLowerCase(), value);
        }
    }

    /** Adds a header given as one "Name: value" line. */
    public void addHeader(String line) throws InfoException {
        int colon = line == null ? -1 : line.indexOf(':');
        // The text needs a colon after at least one character. "X-A:" is accepted and gives an
        // empty value.
        if (colon <= 0) {
            throw new InvalidRequestException("The header '" + line + "' has no name.");
        }
        addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    /** The headers by lower-case name; changing the table changes what is sent. */
    public Hashtable<String, String> getHeaders() {
        // This is the stored table itself, not a copy.
        return headers;
    }

    public void setContentType(String type) { addHeader("content-type", type); }

    public String getContentType() { return headers.get("content-type"); }

    public void setAccept(String accept) { addHeader("accept", accept); }

    /** Sets the Authorization header (for example "Bearer token"). */
    public void setAuthorization(String value) { addHeader("authorization", value); }

    /**
     * The int form takes the transport's number as is, with no name mapping.
     */
    public void setAuthType(int scheme) { setAuthScheme(scheme); }

    /** When set, the request's URL is kept out of the log. */
    public void setHideTag(boolean hide) { hideTag = hide; }

    public boolean isHideTag() { return hideTag; }

    /** The headers as sent, for logs. */
    public String describe() {
        // With hideTag set the URL is replaced in the log text.
        StringBuilder sb = new StringBuilder(hideTag ? "(url hidden)" : getUrl());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Lines are joined with CRLF in the Hashtable's order, not the order added. The
            // Authorization value is masked as "***".
            sb.append("\r\n").append(e.getKey()).append(": ").append(e.getKey().equals("authorization") ? "***" : e.getValue());
        }
        return sb.toString();
    }
}
