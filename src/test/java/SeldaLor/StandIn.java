package SeldaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/** The SharePoint stand-in of stubs/, compiled and started for a test class on a free loopback port. */
final class StandIn {
    private final Object server;
    /** http://127.0.0.1:port */
    final String base;

    StandIn() throws Exception {
        Path out = Files.createTempDirectory("standin");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), "stubs/SharePointStandIn.java"));
        Class<?> c = new URLClassLoader(new URL[] {out.toUri().toURL()}).loadClass("SharePointStandIn");
        server = c.getConstructor(File.class, int.class).newInstance(new File("stubs/sharepoint-site.xml"), 0);
        base = "http://127.0.0.1:" + c.getMethod("getPort").invoke(server);
    }

    /** The REST requests the stand-in answered so far, oldest first. */
    @SuppressWarnings("unchecked")
    java.util.List<String> getRequests() throws Exception {
        return (java.util.List<String>) server.getClass().getMethod("getRequests").invoke(server);
    }

    /** The certificate whose key must sign the OAuth client assertions the token endpoint takes. */
    void setClientCertificate(java.io.File certificate) throws Exception {
        server.getClass().getMethod("setClientCertificate", java.io.File.class).invoke(server, certificate);
    }

    void stop() throws Exception {
        server.getClass().getMethod("stop").invoke(server);
    }
}
