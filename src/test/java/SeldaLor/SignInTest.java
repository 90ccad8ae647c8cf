package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sign-ins (OAuth, ACS, claims and SSO cookies, Forms, SAP logons) against the stand-in's sign-in services on loopback. */
class SignInTest {
    static final String REALM = "7a3c1e2b-5d4f-4a6b-8c9d-0e1f2a3b4c5d";
    static final String CLIENT = "OAuthClientId=stand-in-client;OAuthClientSecret=stand-in-secret;";
    static final String FIRST = "Write spec";
    static StandIn standIn;
    static String base;
    static String site;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        base = standIn.base;
        site = base + "/sites/demo";
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    static RequestContext context(ConnectionContext conn, List<ParamSet> rows, String... inputs) {
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < inputs.length; i += 2) {
            in.set(inputs[i], inputs[i + 1]);
        }
        RequestContext rc = new RequestContext(in, conn.getSettings(), r -> rows.add(r.getParams()));
        rc.setAttribute("connection", conn);
        return rc;
    }

    static List<ParamSet> run(Cursor job, ConnectionContext conn, String... inputs) throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        context(conn, rows, inputs).run(job);
        return rows;
    }

    /** The first title of the Tasks list, read over REST with the settings (the connection's, or those a sign-in gave). */
    static String firstTask(ParamSet settings) throws Exception {
        return firstTask(settings, null);
    }

    static String firstTask(ParamSet settings, ConnectionContext conn) throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        String items = site + "/_api/web/lists/GetByTitle('Tasks')/items";
        ParamSet in = new ParamSet("_input");
        in.set("url", items);
        in.set("top", "1");
        RequestContext rc = new RequestContext(in, settings, r -> rows.add(r.getParams()));
        rc.setAttribute("connection", conn);
        new ODataClient(rc).query(items, "entityhref", "GET");
        return rows.get(0).getValue("Title");
    }

    /** Follows the authorization URL as the browser would and returns the code of the callback. */
    static String consent(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        return location.replaceFirst(".*[?&]code=([^&]*).*", "$1");
    }

    @Test
    void oauthCodeFlowGivesATokenTheSiteTakes() throws Exception {
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=OAuth;Schema=REST;" + CLIENT + "CallbackURL=http://127.0.0.1/cb;"
            + "OAuthAuthorizationUrl=" + base + "/common/oauth2/v2.0/authorize;OAuthAccessTokenUrl=" + base + "/common/oauth2/v2.0/token;"
            + "OAuthParams='prompt=consent,domain_hint=demo.test'");
        String url = run(new AuthUrlProvider(), conn, "State", "s1").get(0).getValue("URL");
        assertTrue(url.contains("scope=" + PlatformUtil.urlEncode(site + "/AllSites.Manage offline_access")), url);
        assertTrue(url.contains("state=s1") && url.contains("client_id=stand-in-client"), url);
        // the OAuthParams go out with the authorization URL and the token request
        assertTrue(url.contains("prompt=consent") && url.contains("domain_hint=demo.test"), url);
        String admin = run(OperationRegistry.create("sharepointrestadoGetAdminOAuthAuthorizationURL"), conn).get(0).getValue("URL");
        assertTrue(admin.startsWith("https://login.microsoftonline.com/common/v2.0/adminconsent?client_id=stand-in-client&scope=") && !admin.contains("offline_access"), admin);

        ParamSet tokens = run(new AuthUrlProvider(), conn, "operationName", "GetOAuthAccessToken", "Verifier", consent(url)).get(0);
        String request = standIn.getRequests().get(standIn.getRequests().size() - 1);
        assertTrue(request.contains("grant_type=authorization_code") && request.contains("prompt=consent") && request.contains("domain_hint=demo.test"), request);
        assertEquals("3600", tokens.getValue("ExpiresIn"));
        assertNotNull(tokens.getValue("OAuthRefreshToken"));
        assertEquals(tokens.getValue("OAuthAccessToken"), conn.getProperty("OAuthAccessToken"));
        assertEquals(FIRST, firstTask(conn.getSettings()));

        // A used code is refused with the endpoint's error.
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> run(new AuthUrlProvider(), conn, "operationName", "GetOAuthAccessToken", "Verifier", "used"));
        assertTrue(e.getMessage().contains("AADSTS70008"), e.getMessage());
    }

    static ParamSet inputs(String... pairs) {
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < pairs.length; i += 2) {
            in.set(pairs[i], pairs[i + 1]);
        }
        return in;
    }

    @Test
    void restScriptsRunTheOAuthOperationsThroughExecuteOperation() throws Exception {
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=OAuth;Schema=REST;" + CLIENT
            + "OAuthAuthorizationUrl=" + base + "/common/oauth2/v2.0/authorize;OAuthAccessTokenUrl=" + base + "/common/oauth2/v2.0/token");
        String url = conn.runScript("GETOAUTHAUTHORIZATIONURL.RSB", "GET", inputs("CallbackUrl", "http://127.0.0.1/cb", "State", "s2"), null).get(0).getValue("URL");
        assertTrue(url.contains("state=s2") && url.contains(PlatformUtil.urlEncode("http://127.0.0.1/cb")), url);
        ParamSet tokens = conn.runScript("GETOAUTHACCESSTOKEN.RSB", "GET", inputs("CallbackUrl", "http://127.0.0.1/cb", "Verifier", consent(url)), null).get(0);
        assertEquals(tokens.getValue("OAuthAccessToken"), conn.getProperty("OAuthAccessToken"));
        ParamSet refreshed = conn.runScript("REFRESHOAUTHACCESSTOKEN.RSB", "GET", inputs("OAuthRefreshToken", tokens.getValue("OAuthRefreshToken")), null).get(0);
        assertEquals("3600", refreshed.getValue("ExpiresIn"));
        assertNotEquals(tokens.getValue("OAuthAccessToken"), refreshed.getValue("OAuthAccessToken"));
        assertEquals(refreshed.getValue("OAuthAccessToken"), conn.getProperty("OAuthAccessToken"));
        assertEquals(FIRST, firstTask(conn.getSettings()));
        // The other operations of the REST scripts are no OAuth steps: they run with the token.
        assertEquals("alice", conn.runScript("GETCURRENTUSER.RSB", "GET", null, null).get(0).getValue("Title"));
    }

    @Test
    void soapSelectSignsInWithTheOnlineCookieOrForms() throws Exception {
        String online = "URL=" + site + ";SharePointEdition='SharePoint Online';STSURL=" + base + "/extSTS.srf;User=alice;";
        for (String c : new String[] {online + "Password=secret", "URL=" + site + ";AuthScheme=Forms;User=alice;Password=secret"}) {
            ConnectionContext conn = new ConnectionContext(c);
            Table t = conn.executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 1);
            assertTrue(t.next(), c);
            assertEquals(FIRST, t.getValue(0));
        }
        InfoException e = assertThrows(InfoException.class, () -> new ConnectionContext(online + "Password=wrong").executeQuery("SELECT Title FROM Tasks"));
        assertTrue(e.getMessage().contains("AADSTS50126"), e.getMessage());
    }

    @Test
    void expiredTokenIsRefreshedOnceAndAnUnknownTokenIsRefused() throws Exception {
        String c = "URL=" + site + ";AuthScheme=OAuth;Schema=REST;" + CLIENT + "InitiateOAuth=REFRESH;CallbackURL=http://127.0.0.1/cb;OAuthSettingsLocation="
            + Files.createTempDirectory("oauth").resolve("OAuthSettings.txt") + ";OAuthAuthorizationUrl=" + base + "/common/oauth2/v2.0/authorize;OAuthAccessTokenUrl=" + base + "/common/oauth2/v2.0/token";
        ConnectionContext conn = new ConnectionContext(c);
        String code = consent(run(new AuthUrlProvider(), conn).get(0).getValue("URL"));
        ParamSet first = run(new AuthUrlProvider(), conn, "operationName", "GetOAuthAccessToken", "Verifier", code).get(0);
        // The token is two hours old with a lifetime of one: the next call refreshes it and keeps the new one.
        conn.setProperty("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis() - 7200_000L));
        assertEquals(FIRST, firstTask(conn.getSettings(), conn));
        assertNotEquals(first.getValue("OAuthAccessToken"), conn.getProperty("OAuthAccessToken"));
        assertNotEquals(first.getValue("OAuthRefreshToken"), conn.getProperty("OAuthRefreshToken"));

        // The old refresh token was used up: asking with it again is refused.
        UnauthorizedException e = assertThrows(UnauthorizedException.class,
            () -> run(new AuthUrlProvider(), conn, "operationName", "RefreshOAuthAccessToken", "OAuthRefreshToken", first.getValue("OAuthRefreshToken")));
        assertTrue(e.getMessage().contains("400") && e.getMessage().contains("AADSTS70008"), e.getMessage());

        // A later session reads the newest tokens where they were saved, and refreshes with the newest refresh token.
        ConnectionContext next = new ConnectionContext(c);
        assertEquals(conn.getProperty("OAuthRefreshToken"), next.getProperty("OAuthRefreshToken"));
        next.setProperty("OAuthTokenTimestamp", "1");
        Table t = next.executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 1);
        assertTrue(t.next());
        assertEquals(FIRST, t.getValue(0));
        assertNotEquals(conn.getProperty("OAuthRefreshToken"), new ConnectionContext(c).getProperty("OAuthRefreshToken"));

        // A token the service never issued gets the site's 401.
        ParamSet forged = conn.getSettings();
        forged.set("OAuthAccessToken", "forged");
        forged.set("OAuthTokenTimestamp", "");
        InfoException denied = assertThrows(InfoException.class, () -> firstTask(forged));
        assertTrue(denied.getMessage().contains("401"), denied.getMessage());
    }

    @Test
    void clientCredentialsAreAskedForWhenNoTokenIsSet() throws Exception {
        String c = "URL=" + site + ";AuthScheme=OAuth;Schema=REST;OAuthGrantType=CLIENT;InitiateOAuth=GETANDREFRESH;OAuthAccessTokenUrl=" + base
            + "/common/oauth2/v2.0/token;OAuthClientId=stand-in-client;OAuthSettingsLocation=memory://client-";
        Table t = new ConnectionContext(c + "1;OAuthClientSecret=stand-in-secret").executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 1);
        assertTrue(t.next());
        assertEquals(FIRST, t.getValue(0));
        InfoException e = assertThrows(InfoException.class, () -> new ConnectionContext(c + "2;OAuthClientSecret=wrong").executeQuery("SELECT Title FROM Tasks"));
        assertTrue(e.getMessage().contains("AADSTS7000215"), e.getMessage());
        // with SharePointOAuth the missing token is asked of ACS, for the realm of the site's challenge
        t = new ConnectionContext(c.replace("AuthScheme=OAuth", "AuthScheme=SharePointOAuth").replace("/common/oauth2/v2.0/token", "/" + REALM + "/tokens/OAuth/2")
            + "3;OAuthClientSecret=stand-in-secret").executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 1);
        assertTrue(t.next());
        assertEquals(FIRST, t.getValue(0));
    }

    /** The mariadb client's output (no column names) for the SQL on the server's database oauth. */
    static String mariadb(RemotingServer server, String sql) throws Exception {
        Process p = new ProcessBuilder("mariadb", "-h127.0.0.1", "-P" + server.getPort(), "-ubob", "-ppw", "--skip-ssl", "-N", "-D", "oauth", "-e", sql).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS), "client hung");
        return new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    void aSessionRunsTheOAuthCodeFlowBeforeThereIsAToken() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeTrue(new File("/usr/bin/mariadb").canExecute(), "mariadb-client is not installed");
        RemotingServer server = new RemotingServer();
        server.setName("Test");
        server.applyProtocol();
        server.addDatabase("oauth", "URL=" + site + ";AuthScheme=OAuth;Schema=REST;" + CLIENT
            + "OAuthAuthorizationUrl=" + base + "/common/oauth2/v2.0/authorize;OAuthAccessTokenUrl=" + base + "/common/oauth2/v2.0/token");
        server.addUser("bob", "pw");
        server.enableUser("bob");
        server.grantAccess("oauth", "bob");
        server.setPort(0);
        server.start();
        try {
            String url = mariadb(server, "EXEC GetOAuthAuthorizationURL CallbackUrl='http://127.0.0.1/cb'").trim();
            String out = mariadb(server, "EXEC GetOAuthAccessToken CallbackUrl='http://127.0.0.1/cb', Verifier='" + consent(url) + "'; SELECT Title FROM Tasks WHERE ID = 1");
            assertTrue(out.endsWith("\n" + FIRST + "\n"), out);
            String used = mariadb(server, "EXEC GetOAuthAccessToken CallbackUrl='http://127.0.0.1/cb', Verifier='used'");
            assertTrue(used.contains("AADSTS70008"), used);
        } finally {
            server.stop();
        }
    }

    @Test
    void configureTakesOAuthSchemesAndRefusesOthersOnline() throws Exception {
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=AzureAD;Schema=REST;SharePointEdition='SharePoint Online';AccessToken=tok1");
        RequestContext rc = context(conn, new ArrayList<>());
        AuthSettings settings = SettingsFactory.create();
        settings.set("url", site);
        settings.set("authscheme", "AzureAD");
        OAuthAuthenticator.configure(conn, rc, settings);
        assertEquals("AllSites.Manage", settings.get("scope"));
        assertEquals("NONE", settings.get("authscheme"));
        assertEquals("tok1", settings.get("OAuthAccessToken"));

        settings.set("authscheme", "Basic");
        InfoException e = assertThrows(InfoException.class, () -> OAuthAuthenticator.configure(conn, rc, settings));
        assertTrue(e.getMessage().contains("AuthScheme should be set to OAuth"), e.getMessage());

        // Without a client id the program's own (encrypted) application would be needed: a plain error.
        InfoException noClient = assertThrows(InfoException.class, () -> run(new AuthUrlProvider(), new ConnectionContext("URL=" + site + ";AuthScheme=OAuth")));
        assertTrue(noClient.getMessage().contains("OAuthClientId"), noClient.getMessage());
    }

    @Test
    void acsAppOnlyAndCodeFlowFindTheRealmInTheChallenge() throws Exception {
        String acs = base + "/" + REALM + "/tokens/OAuth/2";
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=SharePointOAuth;Schema=REST;OAuthAccessTokenUrl=" + acs);
        // A host with a port and no path is the resource's host as it is.
        ParamSet app = run(new SharePointAuthenticator(), conn, "url", base, "OAuthClientId", "stand-in-client", "OAuthClientSecret", "stand-in-secret").get(0);
        assertEquals("3600", app.getValue("ExpiresIn"));
        conn.setProperty("OAuthAccessToken", app.getValue("OAuthAccessToken"));
        assertEquals(FIRST, firstTask(conn.getSettings()));

        String code = consent(site + "/_layouts/oauthauthorize.aspx?client_id=stand-in-client&response_type=code&redirect_uri=" + PlatformUtil.urlEncode("http://127.0.0.1/cb"));
        ParamSet user = run(new SharePointOAuthProvider(), conn, "siteURL", site, "client_id", "stand-in-client", "client_secret", "stand-in-secret",
            "CallbackUrl", "http://127.0.0.1/cb", "access_token_url", acs, "Verifier", code).get(0);
        assertNotNull(user.getValue("OAuthRefreshToken"));

        UnauthorizedException e = assertThrows(UnauthorizedException.class,
            () -> run(new SharePointAuthenticator(), conn, "url", site, "OAuthClientId", "stand-in-client", "OAuthClientSecret", "wrong"));
        assertTrue(e.getMessage().contains("AADSTS7000215"), e.getMessage());
    }

    @Test
    void sharePointOnlineCookieDirectFederatedAndRefused() throws Exception {
        for (String login : new String[] {"User=alice", "User=alice@demo.test;SharepointUseSSO=true"}) {
            ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=SharePointOnline;Password=secret;STSURL=" + base + "/extSTS.srf;" + login);
            RequestParams params = new UserAuth(new ParamSet("params"));
            ConnectionSettings.configure(context(conn, new ArrayList<>()), params, conn);
            assertTrue(params.get("cookie:FedAuth").length() > 10, login);
            assertEquals("true", params.get("usesponlineauth"));
            assertEquals("FedAuth=" + params.get("cookie:FedAuth"), conn.getProperty("_persist_cookie"));
            assertEquals(FIRST, firstTask(params.getParams()));
        }
        ConnectionContext bad = new ConnectionContext("URL=" + site + ";AuthScheme=SharePointOnline;User=alice;Password=wrong;STSURL=" + base + "/extSTS.srf");
        UnauthorizedException e = assertThrows(UnauthorizedException.class,
            () -> ConnectionSettings.configure(context(bad, new ArrayList<>()), new UserAuth(new ParamSet("p")), bad));
        assertTrue(e.getMessage().contains("AADSTS50126"), e.getMessage());
    }

    @Test
    void ssoProvidersAndFormsGiveTheSiteCookie() throws Exception {
        String[][] providers = {{"ADFS", base + "/adfs/services/trust/13/usernamemixed", ""}, {"PingFederate", base + "/adfs/services/trust/13/usernamemixed", ""},
            {"OKTA", base + "/app/office365/exk1/sso/wsfed/passive", ""}, {"OneLogin", base, "ClientId=stand-in-client;ClientSecret=stand-in-secret;AppId=7"}};
        for (String[] p : providers) {
            ConnectionContext conn = new ConnectionContext("URL=" + site + ";Schema=REST;SharePointEdition='SharePoint Online';User=alice;Password=secret;STSURL=" + base
                + "/extSTS.srf;AuthScheme=" + p[0] + ";SSOLoginURL=" + p[1] + ";SSOProperties=\"" + p[2] + "\"");
            RequestContext rc = context(conn, new ArrayList<>());
            AuthSettings settings = rc.getSettings();
            OAuthAuthenticator.configure(conn, rc, settings);
            assertTrue(conn.getProperty("_ssoCookie").startsWith("FedAuth="), p[0]);
            assertEquals(FIRST, firstTask(settings.getParams()), p[0]);
        }
        ConnectionContext forms = new ConnectionContext("URL=" + site + ";Schema=REST;AuthScheme=Forms;User=alice;Password=secret");
        RequestContext rc = context(forms, new ArrayList<>());
        AuthSettings settings = rc.getSettings();
        OAuthAuthenticator.configure(forms, rc, settings);
        assertEquals(FIRST, firstTask(settings.getParams()));

        ConnectionContext okta = new ConnectionContext("URL=" + site + ";SharePointEdition='SharePoint Online';AuthScheme=OKTA;User=alice;Password=bad;SSOLoginURL=" + base + "/app/o/sso/wsfed/passive");
        RequestContext bad = context(okta, new ArrayList<>());
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> OAuthAuthenticator.configure(okta, bad, bad.getSettings()));
        assertTrue(e.getMessage().contains("Authentication failed"), e.getMessage());
        // an identity provider's assertion with no namespace prefix is found too
        assertNotNull(SharePointAuth.assertionOf("<Assertion ID=\"a\">x</Assertion>"));
    }

    @Test
    void ssoSignsInBeforeTheTablesAreListedOverRestAndThroughOktaOverSoap() throws Exception {
        String online = "URL=" + site + ";SharePointEdition='SharePoint Online';User=alice;STSURL=" + base + "/extSTS.srf;";
        String okta = "AuthScheme=OKTA;SSOLoginURL=" + base + "/app/x/sso/wsfed/passive;";
        String[] logins = {"Schema=REST;AuthScheme=ADFS;SSOLoginURL=" + base + "/adfs/services/trust/13/usernamemixed;", "Schema=REST;" + okta,
            "Schema=REST;AuthScheme=OneLogin;SSOLoginURL=" + base + ";SSOProperties='ClientId=stand-in-client;ClientSecret=stand-in-secret;AppId=1';", okta};
        for (String login : logins) {
            Table t = new ConnectionContext(online + login + "Password=secret").executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 1);
            assertTrue(t.next(), login);
            assertEquals(FIRST, t.getValue(0), login);
        }
        InfoException e = assertThrows(InfoException.class, () -> new ConnectionContext(online + okta + "Password=wrong").executeQuery("SELECT Title FROM Tasks"));
        assertTrue(e.getMessage().contains("OKTA refused the sign-in"), e.getMessage());
    }

    @Test
    void sapLogonsGiveTheirTokenOrSessionAndReuseIt() throws Exception {
        ConnectionContext bi = new ConnectionContext("URL=" + base + "/biprws/raylight/v1/;AuthScheme=SAPBIPLATFORM;User=alice;Password=secret");
        RequestParams params = new UserAuth(new ParamSet("params"));
        ConnectionSettings.configure(context(bi, new ArrayList<>()), params, bi);
        assertTrue(bi.getProperty("_persist_sapbotoken").startsWith("\"BI-"), bi.getProperty("_persist_sapbotoken"));
        assertEquals("X-SAP-LogonToken", params.get("header:name"));
        assertEquals(FIRST, firstTask(params.getParams()));

        ConnectionContext b1 = new ConnectionContext("URL=" + base + "/b1s/v1/;AuthScheme=SAPBUSINESSONE;User=alice;Password=secret;CompanyDB=SBODEMOUS");
        RequestParams p1 = new UserAuth(new ParamSet("p1"));
        ConnectionSettings.configure(context(b1, new ArrayList<>()), p1, b1);
        String session = p1.get("cookie:B1SESSION");
        assertEquals(".node1", p1.get("cookie:ROUTEID"));
        assertEquals(FIRST, firstTask(p1.getParams()));
        // A fresh session is reused by the next connect.
        RequestParams p2 = new UserAuth(new ParamSet("p2"));
        ConnectionSettings.configure(context(b1, new ArrayList<>()), p2, b1);
        assertEquals(session, p2.get("cookie:B1SESSION"));

        ConnectionContext wrong = new ConnectionContext("URL=" + base + "/biprws/raylight/v1/;AuthScheme=SAPBIPLATFORM;User=alice;Password=no");
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> ConnectionSettings.configure(context(wrong, new ArrayList<>()), new UserAuth(new ParamSet("p")), wrong));
        assertTrue(e.getMessage().contains("FWM 00006"), e.getMessage());
    }

    @Test
    void restSelectSignsInThroughTheConnection() throws Exception {
        String[] logins = {"URL=" + site + ";AuthScheme=Forms;User=alice;Password=",
            "URL=" + site + ";AuthScheme=SharePointOnline;STSURL=" + base + "/extSTS.srf;User=alice;Password=",
            "URL=" + base + "/biprws/raylight/v1/;AuthScheme=SAPBIPLATFORM;User=alice;Password=",
            "URL=" + base + "/b1s/v1/;AuthScheme=SAPBUSINESSONE;CompanyDB=SBODEMOUS;User=alice;Password="};
        for (String c : logins) {
            assertEquals(FIRST, selectFirst(new ConnectionContext(c + "secret;Schema=REST")), c);
            assertThrows(UnauthorizedException.class, () -> new ConnectionContext(c + "wrong;Schema=REST").executeQuery("SELECT Title FROM Tasks"), c);
        }

        // SharePointOAuth: GetOAuthAccessToken asks ACS for the realm of the site's challenge, app-only or with the code of the site's consent page.
        String acs = "URL=" + site + ";Schema=REST;AuthScheme=SharePointOAuth;OAuthAccessTokenUrl=" + base + "/" + REALM + "/tokens/OAuth/2;OAuthClientId=stand-in-client;OAuthClientSecret=";
        ConnectionContext app = new ConnectionContext(acs + "stand-in-secret");
        app.executeQuery("EXEC GetOAuthAccessToken AuthMode = 'APP'");
        assertEquals(FIRST, selectFirst(app));
        ConnectionContext web = new ConnectionContext(acs + "stand-in-secret");
        Table url = web.executeQuery("EXEC GetOAuthAuthorizationURL CallbackUrl = 'http://127.0.0.1/cb'");
        assertTrue(url.next());
        web.executeQuery("EXEC GetOAuthAccessToken AuthMode = 'WEB', CallbackUrl = 'http://127.0.0.1/cb', Verifier = ?", consent((String) url.getValue(0)));
        assertEquals(FIRST, selectFirst(web));
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> new ConnectionContext(acs + "wrong").executeQuery("EXEC GetOAuthAccessToken AuthMode = 'APP'"));
        assertTrue(e.getMessage().contains("AADSTS7000215"), e.getMessage());
    }

    static String selectFirst(ConnectionContext conn) throws Exception {
        Table t = conn.executeQuery("SELECT Title FROM Tasks WHERE ID = ?", 1);
        assertTrue(t.next());
        return (String) t.getValue(0);
    }

    /** A new RSA key and self-signed certificate in a PKCS12 file, made with the JDK's keytool; with cert, its certificate as PEM. */
    static Path keyStore(Path dir, String name, boolean cert) throws Exception {
        Path p12 = dir.resolve(name + ".p12");
        String[][] runs = {{"keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2",
            "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "pw1234", "-keypass", "pw1234"},
            {"keytool", "-exportcert", "-rfc", "-alias", name, "-keystore", p12.toString(), "-storepass", "pw1234", "-file", dir.resolve(name + ".pem").toString()}};
        for (int i = 0; i < (cert ? 2 : 1); i++) {
            assertEquals(0, new ProcessBuilder(runs[i]).inheritIO().start().waitFor());
        }
        return p12;
    }

    @Test
    void oauthJwtSignsAClientAssertionTheEndpointChecksWithTheCertificate() throws Exception {
        Path dir = Files.createTempDirectory("jwt");
        Path good = keyStore(dir, "app", true);
        Path other = keyStore(dir, "other", false);
        standIn.setClientCertificate(dir.resolve("app.pem").toFile());
        String conf = "URL=" + site + ";AuthScheme=OAuthJWT;Schema=REST;OAuthClientId=stand-in-client;OAuthJWTCertType=PFXFILE;OAuthJWTCertPassword=pw1234;"
            + "OAuthAccessTokenUrl=" + base + "/common/oauth2/v2.0/token;OAuthJWTCert=";
        ConnectionContext conn = new ConnectionContext(conf + good);
        ParamSet tokens = run(new AuthUrlProvider(), conn, "operationName", "GetOAuthAccessToken").get(0);
        assertEquals(tokens.getValue("OAuthAccessToken"), conn.getProperty("OAuthAccessToken"));
        assertEquals(FIRST, firstTask(conn.getSettings()));

        // The same request signed by a key the certificate doesn't hold is refused.
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> run(new AuthUrlProvider(), new ConnectionContext(conf + other), "operationName", "GetOAuthAccessToken"));
        assertTrue(e.getMessage().contains("AADSTS700027"), e.getMessage());
    }

    @Test
    void authStringIsTheXoauth2Form() {
        AuthStringBuilder b = new AuthStringBuilder();
        assertEquals(java.util.Base64.getEncoder().encodeToString("user=ann\u0001auth=Bearer t1\u0001\u0001".getBytes()), b.buildCredentials("ann", null, "t1"));
        b.setEncryptionMode(-1);
        assertEquals("user=ann\u0001auth=Bearer t1\u0001\u0001", b.buildCredentials("ann", null, "Bearer t1"));
    }
}
