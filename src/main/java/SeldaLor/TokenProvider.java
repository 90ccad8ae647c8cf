package SeldaLor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Gives the Authorization header value of a request from its sign-in settings, and asks an OAuth
 * token endpoint for tokens (a form POST answered with JSON {access_token, refresh_token,
 * expires_in, token_type}).
 */
public class TokenProvider {
    /** The flow of requestToken: the grant the authenticator names (CLIENT, PASSWORD, REFRESH or CODE). */
    public static final int FLOW_GRANT = 0;
    /** The flow of requestToken: a user's sign-in: the verifier (code) given, else the refresh token given. */
    public static final int FLOW_USER = 1;

    /** Puts a token given under OAuthAccessToken where the authenticator reads it ("token"). */
    public static void configure(RequestParams params) {
        if (PlatformUtil.isEmpty(params.get("token")) && !PlatformUtil.isEmpty(params.get("oauthaccesstoken"))) {
            params.set("token", params.get("oauthaccesstoken"));
        }
    }

    /**
     * The Authorization value for a request with the verb to the URL: the token as it is when it
     * already names its scheme, else "{type} {token}".
     */
    public static String getToken(Authenticator authenticator, String verb, String url) throws InfoException {
        String token = authenticator.getAccessToken().trim();
        if (token.indexOf(' ') > 0) {
            return token;
        }
        return authenticator.getTokenType() + " " + token;
    }

    /**
     * Asks the authenticator's token endpoint for a token and gives the reply to the
     * authenticator. With secretInBody the client id and secret go in the form (as ACS and Azure
     * AD want them), else as HTTP Basic. A refused request gives the endpoint's error.
     */
    public static void requestToken(Authenticator auth, Context ctx, boolean secretInBody, int flow) throws InfoException {
        Map<String, String> form = new LinkedHashMap<>();
        String grant = auth.getGrantType();
        String code = PlatformUtil.coalesce(auth.getSetting("verifier"), auth.getSetting("oauthverifier"), auth.getSetting("code"));
        String refresh = PlatformUtil.coalesce(auth.getSetting("oauthrefreshtoken"), auth.getSetting("refresh_token"));
        boolean signed = !PlatformUtil.isEmpty(auth.getSetting("oauthjwtcert"));
        if (flow == FLOW_USER && !signed) {
            grant = PlatformUtil.isEmpty(code) && !PlatformUtil.isEmpty(refresh) ? "REFRESH" : "CODE";
        } else if (signed && grant.equals("CODE") && PlatformUtil.isEmpty(code)) {
            // With a JWT certificate and no user's code the application signs in as itself.
            grant = "CLIENT";
        }
        switch (grant) {
            case "CLIENT":
                form.put("grant_type", "client_credentials");
                break;
            case "PASSWORD":
                form.put("grant_type", "password");
                form.put("username", auth.getSetting("user"));
                form.put("password", auth.getSetting("password"));
                break;
            case "REFRESH":
                form.put("grant_type", "refresh_token");
                form.put("refresh_token", refresh);
                break;
            default:
                if (PlatformUtil.isEmpty(code)) {
                    throw new UnauthorizedException("401", "No verifier is given for the OAuth sign-in. Open " + authorizationUrl(auth)
                        + " in a browser, sign in, and pass the code it returns to " + PlatformUtil.orDefault(auth.getCallbackUrl(), "the callback URL") + " as Verifier.");
                }
                form.put("grant_type", "authorization_code");
                form.put("code", code);
                if (!PlatformUtil.isEmpty(auth.getCallbackUrl())) {
                    form.put("redirect_uri", auth.getCallbackUrl());
                }
        }
        String scope = auth.getSetting("scope");
        if (!PlatformUtil.isEmpty(scope) && !scope.equalsIgnoreCase("NONE")) {
            form.put("scope", scope);
        }
        String url = grant.equals("REFRESH") ? auth.getRefreshTokenUrl() : auth.getTokenUrl();
        if (PlatformUtil.isEmpty(url)) {
            throw new InfoException("OAuth", "No OAuth token URL is known (OAuthAccessTokenUrl).");
        }
        if (signed) {
            // RFC 7523: the client proves itself with a JWT signed by its certificate's key, not a secret.
            secretInBody = true;
            form.put("client_id", auth.getClientId());
            form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            form.put("client_assertion", clientAssertion(auth, url));
        } else if (secretInBody) {
            form.put("client_id", auth.getClientId());
            form.put("client_secret", auth.getClientSecret());
        }
        form.putAll(auth.getParameters());
        HttpRequest request = newRequest(ctx, url);
        request.setContentType("application/x-www-form-urlencoded");
        request.setAccept("application/json");
        if (!secretInBody && !PlatformUtil.isEmpty(auth.getClientId())) {
            request.setAuthorization("Basic " + java.util.Base64.getEncoder().encodeToString(
                (PlatformUtil.urlEncode(auth.getClientId()) + ":" + PlatformUtil.urlEncode(PlatformUtil.orDefault(auth.getClientSecret(), ""))).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        HttpResponse response = new HttpResponse(request);
        response.setBody(encodeForm(form));
        int status;
        try {
            status = response.execute();
        } finally {
            response.close();
        }
        Map<String, String> values = readValues(response.getText(null));
        if (status >= 400 || PlatformUtil.isEmpty(values.get("access_token"))) {
            String why = PlatformUtil.coalesce(values.get("error_description"), values.get("error"), response.getText(null));
            throw new UnauthorizedException(String.valueOf(status), "The OAuth token request was refused (" + status + " " + response.getStatusText().trim() + "): " + why.trim());
        }
        auth.setResponse(values);
    }

    /**
     * The client assertion of RFC 7523 for the token URL: a JWT with header alg RS256 and the
     * certificate's x5t (SHA-1 thumbprint), claims aud (the token URL), iss and sub (the client
     * id), jti, nbf and exp (ten minutes on), signed with the private key of OAuthJWTCert.
     */
    static String clientAssertion(Authenticator auth, String tokenUrl) throws InfoException {
        Object[] entry = signingKey(auth);
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        try {
            StringBuilder header = new StringBuilder("{\"alg\":\"RS256\",\"typ\":\"JWT\"");
            if (entry[1] != null) {
                byte[] der = ((java.security.cert.X509Certificate) entry[1]).getEncoded();
                header.append(",\"x5t\":\"").append(b64.encodeToString(java.security.MessageDigest.getInstance("SHA-1").digest(der))).append('"');
            }
            long now = System.currentTimeMillis() / 1000;
            String claims = "{\"aud\":" + jsonString(tokenUrl) + ",\"iss\":" + jsonString(auth.getClientId()) + ",\"sub\":" + jsonString(auth.getClientId())
                + ",\"jti\":\"" + java.util.UUID.randomUUID() + "\",\"nbf\":" + now + ",\"exp\":" + (now + 600) + "}";
            String signed = b64.encodeToString(header.append('}').toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
            sig.initSign((java.security.PrivateKey) entry[0]);
            sig.update(signed.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return signed + "." + b64.encodeToString(sig.sign());
        } catch (java.security.GeneralSecurityException e) {
            throw new InfoException("OAuth", "The OAuth JWT can't be signed: " + ErrorFactory.describe(e), e);
        }
    }

    private static String jsonString(String s) {
        return "\"" + PlatformUtil.orDefault(s, "").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The private key and certificate (null when the store has none) of OAuthJWTCert, by
     * OAuthJWTCertType: a PFXFILE (PKCS12) or JKSFILE store opened with OAuthJWTCertPassword, its
     * first key entry, or a PEMKEY_FILE holding a PKCS#8 private key and its certificate.
     */
    static Object[] signingKey(Authenticator auth) throws InfoException {
        String file = auth.getSetting("oauthjwtcert");
        String type = PlatformUtil.orDefault(auth.getSetting("oauthjwtcerttype"), "PFXFILE").toUpperCase();
        char[] password = PlatformUtil.orDefault(auth.getSetting("oauthjwtcertpassword"), "").toCharArray();
        try {
            if (type.equals("PFXFILE") || type.equals("JKSFILE")) {
                java.security.KeyStore store = java.security.KeyStore.getInstance(type.equals("PFXFILE") ? "PKCS12" : "JKS");
                try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                    store.load(in, password);
                }
                for (java.util.Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    if (store.isKeyEntry(alias)) {
                        return new Object[] {store.getKey(alias, password), store.getCertificate(alias)};
                    }
                }
                throw new InfoException("OAuth", "The OAuthJWTCert store " + file + " holds no private key.");
            }
            if (type.equals("PEMKEY_FILE")) {
                String pem = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), java.nio.charset.StandardCharsets.US_ASCII);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("-----BEGIN PRIVATE KEY-----([^-]*)-----END PRIVATE KEY-----").matcher(pem);
                if (!m.find()) {
                    throw new InfoException("OAuth", "The OAuthJWTCert file " + file + " holds no PKCS#8 private key (BEGIN PRIVATE KEY).");
                }
                java.security.PrivateKey key = java.security.KeyFactory.getInstance("RSA").generatePrivate(
                    new java.security.spec.PKCS8EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(m.group(1))));
                int at = pem.indexOf("-----BEGIN CERTIFICATE-----");
                Object cert = at < 0 ? null : java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                    new java.io.ByteArrayInputStream(pem.substring(at).getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
                return new Object[] {key, cert};
            }
        } catch (java.io.IOException | java.security.GeneralSecurityException e) {
            throw new InfoException("OAuth", "The OAuthJWTCert " + file + " can't be read: " + ErrorFactory.describe(e), e);
        }
        throw new InfoException("OAuth", "OAuthJWTCertType " + type + " is not supported here: use PFXFILE, JKSFILE or PEMKEY_FILE.");
    }

    /**
     * The user's authorization URL: the authorize endpoint with client_id, response_type=code,
     * redirect_uri, scope, state and prompt when given, and the extra parameters.
     */
    public static String authorizationUrl(Authenticator auth) {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("client_id", auth.getClientId());
        q.put("response_type", "code");
        q.put("redirect_uri", auth.getCallbackUrl());
        q.put("scope", auth.getSetting("scope"));
        q.put("state", auth.getSetting("state"));
        q.put("prompt", auth.getSetting("prompt"));
        q.putAll(auth.getParameters());
        String base = PlatformUtil.orDefault(auth.getAuthorizeUrl(), "");
        return base + (base.indexOf('?') >= 0 ? "&" : "?") + encodeForm(q);
    }

    /**
     * Keeps a token the authenticator received in the run's connection (OAuthAccessToken,
     * OAuthRefreshToken, OAuthExpiresIn, OAuthTokenTimestamp), so later requests use it, and with
     * InitiateOAuth GETANDREFRESH or REFRESH saves them at OAuthSettingsLocation for later sessions.
     */
    public static void store(Context ctx, Authenticator auth) throws InfoException {
        Object connection = ctx == null ? null : ctx.getObject("connection");
        Map<String, String> v = new LinkedHashMap<>();
        v.put("OAuthAccessToken", auth.getResponseValues().get("access_token"));
        v.put("OAuthRefreshToken", auth.getResponseValues().get("refresh_token"));
        v.put("OAuthExpiresIn", auth.getResponseValues().get("expires_in"));
        v.put("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
        String location = settingsLocation(auth.getSetting("initiateoauth"), auth.getSetting("oauthsettingslocation"));
        Properties saved = savedSettings(auth.getSetting("initiateoauth"), auth.getSetting("oauthsettingslocation"));
        for (Map.Entry<String, String> e : v.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            saved.setProperty(e.getKey(), e.getValue());
            if (connection instanceof ConnectionContext) {
                ((ConnectionContext) connection).setProperty(e.getKey(), e.getValue());
            } else if (connection instanceof SharePointService) {
                try {
                    ((SharePointService) connection).setProperty(e.getKey(), e.getValue());
                } catch (Exception ex) {
                    throw new InfoException("OAuth", "The new OAuth token can't be kept: " + ErrorFactory.describe(ex), ex);
                }
            }
        }
        if (location != null) {
            saveSettings(location, saved);
        }
    }

    /** The OAuth values saved at each memory:// OAuthSettingsLocation of this process. */
    private static final Map<String, Properties> MEMORY = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Where the OAuth values are saved: OAuthSettingsLocation (%APPDATA% is the APPDATA folder,
     * else the user's home), or null when InitiateOAuth is neither GETANDREFRESH nor REFRESH.
     */
    private static String settingsLocation(String initiate, String location) {
        if (PlatformUtil.isEmpty(location) || !(PlatformUtil.equalsIgnoreCase(initiate, "GETANDREFRESH") || PlatformUtil.equalsIgnoreCase(initiate, "REFRESH"))) {
            return null;
        }
        if (location.startsWith("memory://")) {
            return location;
        }
        return location.replace("%APPDATA%", PlatformUtil.orDefault(System.getenv("APPDATA"), System.getProperty("user.home"))).replace('\\', java.io.File.separatorChar);
    }

    /** The OAuth values saved at OAuthSettingsLocation as InitiateOAuth has them saved; none when nothing was saved there. */
    public static Properties savedSettings(String initiate, String location) throws InfoException {
        String where = settingsLocation(initiate, location);
        Properties p = new Properties();
        if (where != null && where.startsWith("memory://")) {
            p.putAll(MEMORY.getOrDefault(where, new Properties()));
        } else if (where != null && new java.io.File(where).isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(where)) {
                p.load(in);
            } catch (java.io.IOException e) {
                throw new InfoException("OAuth", "The OAuth settings at " + where + " can't be read: " + ErrorFactory.describe(e), e);
            }
        }
        return p;
    }

    private static void saveSettings(String where, Properties p) throws InfoException {
        if (where.startsWith("memory://")) {
            MEMORY.put(where, p);
            return;
        }
        java.io.File file = new java.io.File(where).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            p.store(out, "OAuth values (InitiateOAuth)");
        } catch (java.io.IOException e) {
            throw new InfoException("OAuth", "The OAuth settings can't be saved at " + where + ": " + ErrorFactory.describe(e), e);
        }
    }

    /** A request to the URL with the run's proxy, firewall and timeout settings and no site credentials. */
    static HttpRequest newRequest(Context ctx, String url) throws InfoException {
        AuthSettings s = SettingsFactory.create();
        if (ctx != null) {
            AuthSettings all = ctx.getSettings();
            for (Object n : all.getParams().listNames("*", false)) {
                String name = ((String) n).toLowerCase();
                if (name.startsWith("proxy_") || name.startsWith("firewall_") || name.equals("timeout")) {
                    s.set(name, all.get(name));
                }
            }
        }
        s.set("url", url);
        s.set("authscheme", "NONE");
        return new HttpRequest(s);
    }

    static String encodeForm(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (PlatformUtil.isEmpty(e.getValue())) {
                continue;
            }
            sb.append(sb.length() > 0 ? "&" : "").append(PlatformUtil.urlEncode(e.getKey())).append('=').append(PlatformUtil.urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    /** The top-level scalar values of a JSON object (numbers as their text); none for other text. */
    static Map<String, String> readValues(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            JsonDecoder d = new JsonDecoder();
            d.feed(PlatformUtil.toBytes(json));
            JsonNode n = d.result();
            if (n != null && n.isObject()) {
                for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (e.getValue().isValueNode()) {
                        out.put(e.getKey(), e.getValue().asText());
                    }
                }
            }
        } catch (InfoException e) {
            // not JSON: no values
        }
        return out;
    }
}
