package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sign-ins (OAuth, ACS, claims and SSO cookies, Forms, SAP logons) against the stand-in's sign-in services on loopback. */
class SignInTest {
    static final String REALM = "7a3c1e2b-5d4f-4a6b-8c9d-0e1f2a3b4c5d";
    static final String CLIENT = "OAuthClientId=stand-in-client;OAuthClientSecret=stand-in-secret;";
    static final String FIRST = "Write spec";
    static Object standIn;
    static String base;
    static String site;

    @BeforeAll
    static void start() throws Exception {
        Path out = Files.createTempDirectory("standin");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), "stubs/SharePointStandIn.java"));
        Class<?> c = new URLClassLoader(new URL[] {out.toUri().toURL()}).loadClass("SharePointStandIn");
        standIn = c.getConstructor(File.class, int.class).newInstance(new File("stubs/sharepoint-site.xml"), 0);
        base = "http://127.0.0.1:" + c.getMethod("getPort").invoke(standIn);
        site = base + "/sites/demo";
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.getClass().getMethod("stop").invoke(standIn);
    }

    /** The connection as the jobs see it (a SharePointService over the connection's properties). */
    static BaseConnection service(ConnectionContext conn) {
        return (BaseConnection) Proxy.newProxyInstance(SignInTest.class.getClassLoader(), new Class<?>[] {BaseConnection.class}, (p, m, a) -> {
            if (m.getName().equals("getProperty")) {
                return conn.getProperty((String) a[0]);
            }
            if (m.getName().equals("setProperty")) {
                conn.setProperty((String) a[0], (String) a[1]);
                return null;
            }
            throw new UnsupportedOperationException(m.getName());
        });
    }

    static RequestContext context(ConnectionContext conn, List<ParamSet> rows, String... inputs) {
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < inputs.length; i += 2) {
            in.set(inputs[i], inputs[i + 1]);
        }
        RequestContext rc = new RequestContext(in, conn.getSettings(), r -> rows.add(r.getParams()));
        rc.setAttribute("connection", service(conn));
        return rc;
    }

    static List<ParamSet> run(Cursor job, ConnectionContext conn, String... inputs) throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        context(conn, rows, inputs).run(job);
        return rows;
    }

    /** The first title of the Tasks list, read over REST with the settings (the connection's, or those a sign-in gave). */
    static String firstTask(ParamSet settings) throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        String items = site + "/_api/web/lists/GetByTitle('Tasks')/items";
        ParamSet in = new ParamSet("_input");
        in.set("url", items);
        in.set("top", "1");
        new ODataClient(new RequestContext(in, settings, r -> rows.add(r.getParams()))).query(items, "entityhref", "GET");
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
            + "OAuthAuthorizationUrl=" + base + "/common/oauth2/v2.0/authorize;OAuthAccessTokenUrl=" + base + "/common/oauth2/v2.0/token");
        String url = run(new AuthUrlProvider(), conn, "State", "s1").get(0).getValue("URL");
        assertTrue(url.contains("scope=" + PlatformUtil.urlEncode(site + "/AllSites.Manage offline_access")), url);
        assertTrue(url.contains("state=s1") && url.contains("client_id=stand-in-client"), url);

        ParamSet tokens = run(new AuthUrlProvider(), conn, "operationName", "GetOAuthAccessToken", "Verifier", consent(url)).get(0);
        assertEquals("3600", tokens.getValue("ExpiresIn"));
        assertNotNull(tokens.getValue("OAuthRefreshToken"));
        assertEquals(tokens.getValue("OAuthAccessToken"), conn.getProperty("OAuthAccessToken"));
        assertEquals(FIRST, firstTask(conn.getSettings()));

        // A used code is refused with the endpoint's error.
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> run(new AuthUrlProvider(), conn, "operationName", "GetOAuthAccessToken", "Verifier", "used"));
        assertTrue(e.getMessage().contains("AADSTS70008"), e.getMessage());
    }
}
