package SeldaLor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The HTTP and SOAP 1.1 transport of the SharePoint clients: posts a call to
 * {site}/_vti_bin/{Service}.asmx with its SOAPAction and returns the method's result element.
 * It holds the connection settings that SharePointSettings.configureConnection gives it. Auth
 * schemes: None, Basic, an "Authorization" setting (a token), cookies for the Online and Forms
 * schemes (given, or from their sign-in through SharePointAuth), and Digest, NTLM and Negotiate through the JDK's own HTTP authentication.
 */
public class SoapClient implements ConnectionConfig {
    public static final String SP_NS = "http://schemas.microsoft.com/sharepoint/soap/";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] RAW_SETTINGS = {"KerberosLog", "RecordToString"};

    protected String url = "";
    /**
     * The timeout is in seconds and is applied to both the connect and the read timeouts.
     */
    protected int timeout = 60;
    protected String user;
    protected String password;
    protected int authScheme = SharePointSettings.AUTH_NONE;
    /** Named settings, matched without regard to case. */
    protected final TreeMap<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String firewallHost;
    private int firewallPort;
    private String firewallUser;
    private String firewallPassword;
    private int firewallType;
    private String proxyServer;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private int proxySsl;
    private int proxyAuthScheme;
    private boolean proxyAutoDetect;
    /**
     * -1 means no client certificate.
     */
    private int certStoreType = -1;
    private String certStore;
    private String certPassword;
    private String certSubject;
    /** The request and response texts, kept when RecordToFile is set or the log level is 2 or more. */
    private final StringBuilder record = new StringBuilder();

    private final java.util.List<String[]> headers = new java.util.ArrayList<>();

    /** An HTTP header sent with every request of this client. */
    public void addHeader(String name, String value) {
        headers.add(new String[] {name, value});
    }

    /**
     * A null URL becomes "", which callResponse refuses before connecting.
     */
    public void setUrl(String url) { this.url = url == null ? "" : url; }

    public String getUrl() { return url; }

    public void setTimeout(int seconds) { this.timeout = seconds; }

    public void setUser(String user) { this.user = user; }

    public void setPassword(String password) { this.password = password; }

    public void setAuthScheme(int scheme) { this.authScheme = scheme; }

    public int getAuthScheme() { return authScheme; }

    /** "Name=Value" sets a setting (quotes around the value are dropped); a bare "Name" reads it back. */
    public String configure(String setting) {
        if (setting == null) {
            return null;
        }
        // The first '=' splits, so "A=b=c" sets A to "b=c".
        int eq = setting.indexOf('=');
        if (eq < 0) {
            String name = setting.trim();
            // RecordToString reads the kept record, not a stored setting.
            if (name.equalsIgnoreCase("RecordToString")) {
                return record.toString();
            }
            return settings.get(name);
        }
        String name = setting.substring(0, eq).trim();
        String value = setting.substring(eq + 1).trim();
        // One pair of surrounding quotes is dropped, and only when there are two characters or
        // more. A lone '"' stays.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        // Names match without regard to case, and a later value replaces an earlier one.
        settings.put(name, value);
        return null;
    }

    /** The other client-specific names of configure. */
    public String addOption(String setting) { return configure(setting); }

    public String addParameter(String setting) { return configure(setting); }

    public String addConnectionOption(String setting) { return configure(setting); }

    public String addProperty(String setting) { return configure(setting); }

    public void resetFirewall() {
        firewallHost = null;
        firewallPort = 0;
        firewallUser = null;
        firewallPassword = null;
        firewallType = 0;
    }

    public void setFirewallHost(String host) { firewallHost = host; }

    public void setFirewallPort(int port) { firewallPort = port; }

    public void setFirewallUser(String user) { firewallUser = user; }

    public void setFirewallPassword(String password) { firewallPassword = password; }

    public void setFirewallType(int type) { firewallType = type; }

    public void resetProxy() {
        proxyServer = null;
        proxyPort = 0;
        proxyUser = null;
        proxyPassword = null;
        proxySsl = 0;
        proxyAuthScheme = 0;
        proxyAutoDetect = false;
    }

    public void setProxyServer(String server) { proxyServer = server; }

    public void setProxyPort(int port) { proxyPort = port; }

    public void setProxyUser(String user) { proxyUser = user; }

    public void setProxyPassword(String password) { proxyPassword = password; }

    public void setProxySsl(int sslType) { proxySsl = sslType; }

    public void setProxyAuthScheme(int scheme) { proxyAuthScheme = scheme; }

    public void setProxyAutoDetect(boolean autoDetect) { proxyAutoDetect = autoDetect; }

    public void setClientCert(int storeType, String store, String password, String subject) {
        certStoreType = storeType;
        certStore = store;
        certPassword = password;
        certSubject = subject;
    }

    /**
     * Called for a server certificate the JDK does not trust; true accepts it. The clients pass
     * it to their listener's certificate callback.
     */
    protected boolean acceptServerCertificate(byte[] der, boolean accepted) {
        if (certificateCheck == null) {
            return accepted;
        }
        // This is a one-element array the callback may change. It starts with the JDK's verdict.
        boolean[] rc = {accepted};
        certificateCheck.check(der, url, null, null, rc);
        return rc[0];
    }

    /** A listener's certificate callback: the certificate, host, subject, issuer and the verdict to change. */
    protected interface CertificateCheck {
        void check(byte[] der, String host, String subject, String issuer, boolean[] accepted);
    }

    /** The listener's certificate callback, or null to keep the JDK's verdict. */
    protected CertificateCheck certificateCheck;

    /** The service URL: the site URL with "/_vti_bin/{service}.asmx". */
    public String getServiceUrl(String service) {
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return base + "/_vti_bin/" + service + ".asmx";
    }

    /**
     * Posts one SOAP call and returns the {method}Result element of the answer. The body holds
     * the method's parameter elements, already escaped. Faults and HTTP errors are thrown as a
     * WrappedProtocolException whose text carries SharePoint's error string and code.
     */
    public Element call(String service, String method, String body) {
        Element response = callResponse(service, method, body);
        Element result = child(response, method + "Result");
        if (result == null) {
            throw new WrappedProtocolException(new ProtocolException(200, "The answer to " + method + " has no " + method + "Result."));
        }
        return result;
    }

    /** The namespace of a service's methods: the managed metadata service has its own. */
    static String namespace(String service) {
        return "TaxonomyClientService".equals(service) ? "http://schemas.microsoft.com/sharepoint/taxonomy/soap/" : SP_NS;
    }

    /** Posts one SOAP call and returns the {method}Response element, with the result and the out parameters. */
    public Element callResponse(String service, String method, String body) {
        if (PlatformUtil.isEmpty(url)) {
            throw new WrappedProtocolException(new ProtocolException(0, "The site URL is not set."));
        }
        // The body goes in unescaped. The method element sets the service namespace as the default
        // for its parameters.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\">"
            + "<soap:Body><" + method + " xmlns=\"" + namespace(service) + "\">" + (body == null ? "" : body) + "</" + method + "></soap:Body></soap:Envelope>";
        try {
            HttpURLConnection conn = open(new URL(getServiceUrl(service)));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction is the quoted namespace followed by the method, the same namespace
            // the body uses.
            conn.setRequestProperty("SOAPAction", "\"" + namespace(service) + method + "\"");
            String agent = settings.get("UserAgent");
            if (agent != null) {
                conn.setRequestProperty("User-Agent", agent);
                // gzip is asked for only when a UserAgent is set. An answer is unzipped only when
                // its Content-Encoding says gzip.
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
            byte[] out = envelope.getBytes(StandardCharsets.UTF_8);
            recordText("Request to " + conn.getURL() + ":\r\n" + envelope);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
            int status = conn.getResponseCode();
            // The error stream is read for 400 and above so a fault's body can still be read.
            // Either stream may be null, which leaves the text empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                try (InputStream is = in) {
                    text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            recordText("Response " + status + ":\r\n" + text);
            // A body not starting with '<' is not parsed and falls to the status error below.
            Element envelopeElement = text.trim().startsWith("<") ? parse(text) : null;
            Element soapBody = envelopeElement == null ? null : child(envelopeElement, "Body");
            Element fault = soapBody == null ? null : child(soapBody, "Fault");
            if (fault != null) {
                Element detail = child(fault, "detail");
                // errorstring and errorcode are searched anywhere under detail, and faultstring is
                // used when errorstring is empty.
                String message = detail == null ? null : text(detail, "errorstring");
                String code = detail == null ? null : text(detail, "errorcode");
                if (PlatformUtil.isEmpty(message)) {
                    message = text(fault, "faultstring");
                }
                // A message "X" with code "Y" gives "X (Y)".
                throw new WrappedProtocolException(new ProtocolException(status, message.trim() + (code == null ? "" : " (" + code.trim() + ")")));
            }
            // This comes after the fault check, so a fault's text wins over the bare status line.
            if (status >= 400 || soapBody == null) {
                throw new WrappedProtocolException(new ProtocolException(status, status + " " + conn.getResponseMessage()));
            }
            Element response = child(soapBody, method + "Response");
            if (response == null) {
                throw new WrappedProtocolException(new ProtocolException(status, "The answer to " + method + " has no " + method + "Response."));
            }
            // The cookies are replaced on every answered call, and stay null when the answer sets
            // none.
            cookies = null;
            for (java.util.Map.Entry<String, java.util.List<String>> h : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                    cookies = h.getValue();
                }
            }
            return response;
        } catch (WrappedProtocolException e) {
            throw e;
        } catch (Exception e) {
            // I/O, parse and URL errors are all wrapped alike.
            throw new WrappedProtocolException(e);
        }
    }

    /** The Set-Cookie headers of the last answer, or null. */
    public java.util.List<String> getResponseCookies() {
        return cookies;
    }

    private java.util.List<String> cookies;

    /** The URL of a path on the site: a full URL stays, a server-relative path ("/sites/x/...") goes on the host, another path on the site URL. */
    public String resolveUrl(String path) throws Exception {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (path.startsWith("/")) {
            return new URL(new URL(url), path).toString();
        }
        return (url.endsWith("/") ? url : url + "/") + path;
    }

    /** GETs a file of the site; an HTTP error is thrown as a WrappedProtocolException. */
    public byte[] getFile(String path) {
        return transfer("GET", path, null);
    }

    /** PUTs the bytes as a file of the site, creating or replacing it. */
    public void putFile(String path, byte[] data) {
        transfer("PUT", path, data);
    }

    private byte[] transfer(String verb, String path, byte[] data) {
        try {
            // The whole resolved URL is encoded. '%' is kept, so a path that is already encoded is
            // not encoded again.
            URL target = new URL(encodePath(resolveUrl(path)));
            HttpURLConnection conn = open(target);
            conn.setRequestMethod(verb);
            recordText(verb + " " + target);
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // An error body is read but not used; only the status and message are thrown.
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            recordText("Response " + status);
            if (status >= 400) {
                throw new WrappedProtocolException(new ProtocolException(status, status + " " + conn.getResponseMessage() + ": " + target));
            }
            return body;
        } catch (WrappedProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new WrappedProtocolException(e);
        }
    }

    /** Escapes the spaces and other characters a URL path may not hold, leaving '/', ':' and '%' as they are. */
    static String encodePath(String u) {
        StringBuilder sb = new StringBuilder();
        // Each UTF-8 byte is handled alone, so "é" gives "%C3%A9" and a space gives "%20".
        for (byte b : u.getBytes(StandardCharsets.UTF_8)) {
            // Java bytes are signed, so the mask brings 0x80 to 0xFF into 128 to 255.
            int c = b & 0xff;
            if (c > 32 && c < 127 && c != '"' && c != '<' && c != '>' && c != '#' && c != '{' && c != '}' && c != '|' && c != '^' && c != '`' && c != '\\') {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    private void recordText(String text) {
        // RecordToFile counts when present with any value. LogLevel defaults to 0 when missing or
        // not a number.
        if (settings.containsKey("RecordToFile") || PlatformUtil.parseInt(settings.get("LogLevel"), 0) >= 2) {
            record.append(text).append("\r\n");
        }
    }

    protected HttpURLConnection open(URL target) throws Exception {
        Proxy proxy = Proxy.NO_PROXY;
        // A proxy server wins over a firewall, a firewall over auto-detect, and the rest connect
        // directly.
        if (!PlatformUtil.isEmpty(proxyServer)) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort > 0 ? proxyPort : 80));
        } else if (!PlatformUtil.isEmpty(firewallHost) && firewallType > 0) {
            // 1 is an HTTP tunnel (CONNECT), 2 and 3 are SOCKS 4 and 5.
            proxy = new Proxy(firewallType == 1 ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
                new InetSocketAddress(firewallHost, firewallPort > 0 ? firewallPort : (firewallType == 1 ? 80 : 1080)));
        } else if (proxyAutoDetect) {
            // null makes openConnection use the JVM's default proxy selection.
            proxy = null;
        }
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
        conn.setConnectTimeout(timeout * 1000);
        conn.setReadTimeout(timeout * 1000);
        // Redirects are followed only when FollowRedirects is set to a number other than 0.
        conn.setInstanceFollowRedirects(PlatformUtil.parseInt(settings.get("FollowRedirects"), 0) != 0);
        for (String[] h : headers) {
            conn.setRequestProperty(h[0], h[1]);
        }
        // The proxy Basic header is sent only for proxy auth scheme 0 and only with a proxy
        // server, never with a firewall.
        if (!PlatformUtil.isEmpty(proxyServer) && !PlatformUtil.isEmpty(proxyUser) && proxyAuthScheme == 0) {
            conn.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
        }
        // A new TLS context is built for every connection, so certificate settings changed between
        // calls take effect.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext().getSocketFactory());
        }
        String token = settings.get("Authorization");
        // SPOnlineSecurityCookies comes before httpcookies. A sign-in stores its cookie there, so
        // later connections reuse it without signing in again.
        String cookies = PlatformUtil.orDefault(settings.get("SPOnlineSecurityCookies"), settings.get("httpcookies"));
        switch (authScheme) {
            case SharePointSettings.AUTH_NONE:
                // AuthScheme=Forms on premises (configureConnection sets FormBasedAuth)
                if (PlatformUtil.parseBoolean(settings.get("FormBasedAuth"), false) && PlatformUtil.isEmpty(cookies) && PlatformUtil.isEmpty(token)) {
                    cookies = signIn();
                }
                break;
            case SharePointSettings.AUTH_BASIC:
                conn.setRequestProperty("Authorization", basic(user, password));
                break;
            case SharePointSettings.AUTH_DIGEST:
            case SharePointSettings.AUTH_NTLM:
            case SharePointSettings.AUTH_NEGOTIATE:
                // This authenticator applies to this connection only, and a null user or password
                // becomes empty.
                final String u = user == null ? "" : user;
                final char[] p = password == null ? new char[0] : password.toCharArray();
                conn.setAuthenticator(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(u, p);
                    }
                });
                break;
            case SharePointSettings.AUTH_ONLINE:
            case SharePointSettings.AUTH_FORMS:
                if (PlatformUtil.isEmpty(cookies) && PlatformUtil.isEmpty(token)) {
                    cookies = signIn();
                }
                break;
            default:
                // This is a ProtocolException; callResponse and transfer wrap it.
                throw new ProtocolException(0, "The auth scheme " + authScheme + " is not supported.");
        }
        // This comes after the scheme switch, so a token replaces the Basic header. A token with a
        // space is a full value such as "Bearer x", and a bare token gets "Bearer ".
        if (!PlatformUtil.isEmpty(token)) {
            conn.setRequestProperty("Authorization", token.contains(" ") ? token : "Bearer " + token);
        }
        if (!PlatformUtil.isEmpty(cookies)) {
            conn.setRequestProperty("Cookie", cookies);
        }
        return conn;
    }

    /**
     * Signs in with the client's user and password and keeps the session cookie for its later
     * requests: SharePoint Online's claims sign-in (the STS of the STSURL setting, through the
     * user's federation server with SPOnlineSSO, the user in SSODomain when it names none), or
     * the Forms sign-in of the site (Authentication.asmx Login). The request goes through the
     * client's proxy or firewall.
     */
    protected String signIn() throws InfoException, ProtocolException {
        boolean online = authScheme == SharePointSettings.AUTH_ONLINE;
        // Without a user the sign-in throws a 401 before any request.
        if (PlatformUtil.isEmpty(user)) {
            throw new ProtocolException(401, "The " + (online ? "SharePoint Online" : "Forms")
                + " sign-in needs the user and password, or pass the cookies or an access token.");
        }
        AuthSettings params = SettingsFactory.create();
        params.set("stsurl", settings.get("STSURL"));
        params.set("timeout", String.valueOf(timeout));
        // The same order as open: proxy over firewall. Auto-detect is not passed on.
        if (!PlatformUtil.isEmpty(proxyServer)) {
            params.set("proxy_server", proxyServer);
            params.set("proxy_port", String.valueOf(proxyPort));
            params.set("proxy_user", proxyUser);
            params.set("proxy_password", proxyPassword);
        } else if (!PlatformUtil.isEmpty(firewallHost) && firewallType > 0) {
            params.set("firewall_server", firewallHost);
            params.set("firewall_port", String.valueOf(firewallPort));
            params.set("firewall_user", firewallUser);
            params.set("firewall_password", firewallPassword);
            // The firewall types map as in open: 1 is a tunnel, 2 is SOCKS4, any other is SOCKS5.
            params.set("firewall_type", firewallType == 1 ? "TUNNEL" : firewallType == 2 ? "SOCKS4" : "SOCKS5");
        }
        // The identity-provider path is taken only for SharePoint Online with SSOProvider set.
        if (online && !PlatformUtil.isEmpty(settings.get("SSOProvider"))) {
            // AuthScheme ADFS, OKTA, OneLogin or PingFederate: the identity provider's assertion goes to the STS
            for (String n : new String[] {"SSOProvider", "SSOLoginUrl", "SSOProperties", "SSODomain"}) {
                params.set(n, settings.get(n));
            }
            params.set("user", user);
            params.set("password", password);
            params.set("url", url);
            SsoCookieProvider sso = new SsoCookieProvider();
            sso.authenticate(null, params);
            // The cookie is stored so that open finds it and does not sign in again.
            settings.put("SPOnlineSecurityCookies", sso.cookie);
            return sso.cookie;
        }
        String cookie = online
            ? SharePointAuth.getCookie(user, password, url, settings.get("SSODomain"), PlatformUtil.parseBoolean(settings.get("SPOnlineSSO"), false), params)
            : SharePointAuth.formsCookie(url, user, password, params);
        settings.put("SPOnlineSecurityCookies", cookie);
        return cookie;
    }

    private static String basic(String u, String p) {
        // A null user or password becomes empty before "user:password" is encoded as UTF-8 Base64.
        return "Basic " + Base64.getEncoder().encodeToString(((u == null ? "" : u) + ":" + (p == null ? "" : p)).getBytes(StandardCharsets.UTF_8));
    }

    /** TLS with the JDK's trust, the certificate callback for untrusted servers, and the client certificate when one is set. */
    private SSLContext sslContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore selects the JDK's default trust store.
        tmf.init((KeyStore) null);
        final X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                boolean trusted = true;
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    trusted = false;
                }
                // The callback sees the verdict and may overturn it either way. It gets only the
                // leaf certificate.
                if (!acceptServerCertificate(chain[0].getEncoded(), trusted)) {
                    throw new CertificateException("The server certificate " + chain[0].getSubjectX500Principal() + " is not trusted.");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        KeyManagerFactory kmf = null;
        if (certStoreType >= 0 && !PlatformUtil.isEmpty(certStore)) {
            // PFXFILE (2), PFXBLOB (3), JKSFILE (4); the other store types name system stores.
            String type = certStoreType == 4 ? "JKS" : "PKCS12";
            // Only store types 2 to 4 are read here; the others throw.
            if (certStoreType < 2 || certStoreType > 4) {
                throw new ProtocolException(0, "The SSL client certificate store type " + certStoreType + " is not available here.");
            }
            KeyStore ks = KeyStore.getInstance(type);
            char[] pw = certPassword == null ? new char[0] : certPassword.toCharArray();
            // Type 3 holds the store itself as Base64 text, and types 2 and 4 hold a file path.
            try (InputStream in = certStoreType == 3 ? new ByteArrayInputStream(Base64.getDecoder().decode(certStore)) : new FileInputStream(certStore)) {
                ks.load(in, pw);
            }
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the keys.
            kmf.init(ks, pw);
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Without key managers no client certificate is offered.
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), new TrustManager[] {tm}, null);
        return ctx;
    }

    // ---- XML helpers of the clients

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // A document with a DOCTYPE makes the parse throw.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The child elements with that local name (any namespace), in order. */
    static Vector<Element> children(Node parent, String localName) {
        Vector<Element> out = new Vector<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                // Nodes without a local name are matched by their node name. Matching ignores
                // case, and a null name takes every child element.
                String name = n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
                if (localName == null || localName.equalsIgnoreCase(name)) {
                    out.add((Element) n);
                }
            }
        }
        return out;
    }

    static Element child(Node parent, String localName) {
        Vector<Element> v = children(parent, localName);
        return v.isEmpty() ? null : v.firstElement();
    }

    /** The first descendant element with that local name, or null. */
    static Element find(Node parent, String localName) {
        // Depth first: each element is checked before its descendants, and children are taken in
        // order.
        for (Element e : children(parent, null)) {
            String name = e.getLocalName() == null ? e.getNodeName() : e.getLocalName();
            if (localName.equalsIgnoreCase(name)) {
                return e;
            }
            Element found = find(e, localName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** All descendant elements with that local name, in document order. */
    static Vector<Element> descendants(Node parent, String localName) {
        Vector<Element> out = new Vector<>();
        for (Element e : children(parent, null)) {
            String name = e.getLocalName() == null ? e.getNodeName() : e.getLocalName();
            if (localName.equalsIgnoreCase(name)) {
                out.add(e);
            }
            // A match's own matching descendants are included too, after it.
            out.addAll(descendants(e, localName));
        }
        return out;
    }

    static String text(Node parent, String localName) {
        Element e = find(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    /** A parameter element with escaped text; null gives no element. */
    static String param(String name, String value) {
        // Only null gives no element; an empty string gives an empty element.
        return value == null ? "" : "<" + name + ">" + PlatformUtil.escapeXml(value) + "</" + name + ">";
    }

    /**
     * Reads an XPath attribute reference of the form "./@name" (as SharePointSettings.toXPathAttribute
     * writes it) on the element; null when the element lacks it.
     */
    static String attribute(Element e, String xpath) {
        if (e == null || xpath == null) {
            return null;
        }
        // "./@Title", "@Title" and "Title" all read the attribute Title.
        String name = xpath.startsWith("./@") ? xpath.substring(3) : xpath.startsWith("@") ? xpath.substring(1) : xpath;
        if (e.hasAttribute(name)) {
            return e.getAttribute(name);
        }
        // SharePoint encodes spaces of internal names as _x0020_
        String encoded = name.replace(" ", "_x0020_");
        // "Due Date" is tried as "Due_x0020_Date" when the plain name is missing.
        return e.hasAttribute(encoded) ? e.getAttribute(encoded) : null;
    }
}
