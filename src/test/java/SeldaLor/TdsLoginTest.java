package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TDS protocol of the remoting server: login with the server's users and grants, the tokens
 * a command handler's results become, TLS and the connection limit, driven by Debian's FreeTDS
 * client tsql.
 */
class TdsLoginTest {
  /**
   * One server is shared by every test of the class, so settings a test changes stay for later
   * tests.
   */
  static RemotingServer server;

  @BeforeAll
  static void start() throws Exception {
    // A failed assumption here skips the whole class.
    assumeTrue(new File("/usr/bin/tsql").canExecute(), "freetds-bin is not installed");
    server = new RemotingServer();
    server.setName("Test");
    server.setProtocol("TDS");
    server.applyProtocol();
    server.addDatabase("lists", "URL=http://127.0.0.1:1/");
    server.addDatabase("other", "URL=http://127.0.0.1:2/");
    // dave is added but never enabled, so his login is refused. carol is enabled but gets no
    // grant.
    for (String user : new String[]{"alice", "bob", "carol", "dave"}) {
      server.addUser(user, user.equals("alice") ? "secret" : "pw");
      if (!user.equals("dave")) {
        server.enableUser(user);
      }
    }
    server.grantAccess("lists", "alice");
    server.grantAccess("other", "bob");
    server.grantAccess("lists", "dave");
    // Port 0 lets the server pick a free port, and getPort() reads it back.
    server.setPort(0);
    // Two connections, matching the limit test, which holds two sessions and expects a third to be
    // refused.
    server.setMaxConnections(2);
    server.setMaxPoolSize(2);
    server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

  /** Runs tsql with the batch on its input; returns {exit code, output}. */
  static String[] tsql(String conf, String user, String password, String batch, String... more) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("tsql", "-H", "127.0.0.1", "-p", String.valueOf(server.getPort()), "-U", user, "-P", password));
    cmd.addAll(Arrays.asList(more));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (conf != null) {
      // Points tsql at a config file that sets the TDS version or the encryption mode.
      pb.environment().put("FREETDSCONF", conf);
    }
    Process p = pb.start();
    p.getOutputStream().write((batch + "\ngo\nexit\n").getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    // Reads all output before waiting, so a full pipe cannot stall tsql.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(30, TimeUnit.SECONDS), "tsql hung");
    return new String[]{String.valueOf(p.exitValue()), out};
  }

  @Test
  void wrongPasswordUnknownUserAndDisabledUserAreRefused() throws Exception {
    for (String[] login : new String[][]{{"alice", "wrong"}, {"nobody", "pw"}, {"dave", "pw"}}) {
      String[] r = tsql(null, login[0], login[1], "SELECT 1");
      assertNotEquals("0", r[0]);
      assertTrue(r[1].contains("Msg 18456") && r[1].contains("Access denied for user '" + login[0] + "'"), r[1]);
    }
  }

  @Test
  void grantsDecideTheDatabaseAtLogin() throws Exception {
    // An empty batch, because only the login outcome matters here.
    String[] none = tsql(null, "carol", "pw", "");
    assertTrue(none[1].contains("no database is granted"), none[1]);
    String[] denied = tsql(null, "bob", "pw", "", "-D", "lists");
    assertTrue(denied[1].contains("Msg 229") && denied[1].contains("to database 'lists'"), denied[1]);
    String[] unknown = tsql(null, "bob", "pw", "", "-D", "nosuch");
    assertTrue(unknown[1].contains("Msg 911") && unknown[1].contains("Unknown database 'nosuch'"), unknown[1]);
  }

  /** What a command handler answers, in MySQL packets, reaches the client as TDS tokens. */
  @Test
  void handlerResultsBecomeTokens(@TempDir Path dir) throws Exception {
    // Kept so the finally block can restore it. The factory is static and would otherwise change
    // every later test.
    java.util.function.BiFunction<Session, ServerContext, CommandHandler> engine = RemotingServer.handlerFactory;
    RemotingServer.handlerFactory = (session, context) -> new CommandHandler(session, context) {
      @Override
      public Result execute(Request request) {
        return new ContentWriter(session) {
          @Override
          public void writeContent() {
            ResultSetWriter w = new ResultSetWriter(context);
            w.writeColumnCount(3);
            w.writeColumn("lists", "t", "id", 0x08, 20, false);
            w.writeColumn("lists", "t", "title", 0xFD, 200, false);
            w.writeColumn("lists", "t", "price", 0x05, 22, false);
            w.writeEof(false);
            // The non-ASCII letter checks the character conversion. Echoing the SQL tells the two
            // version runs apart.
            w.writeRow(new String[]{"7", "Zoë " + request.getSql().trim(), "2.5"});
            // Null values must reach the client as NULL.
            w.writeRow(new String[]{"8", null, null});
            w.writeEof(true);
            // The error follows the rows, so the client sees the row count first and then Msg 102.
            new BinaryContentWriter(context, ErrorInfo.SYNTAX_ERROR.of("near 'x'")).writeContent();
          }

          @Override
          public long getContentLength() {
            return -1;
          }
        };
      }
    };
    try {
      // TDS 7.4 (8-byte counts, NVARCHAR(MAX) where long) and 7.1 (4-byte counts, no PLP).
      for (String version : new String[]{"7.4", "7.1"}) {
        Path conf = dir.resolve("v" + version + ".conf");
        // Each pass forces tsql to one TDS version.
        Files.writeString(conf, "[global]\n\ttds version = " + version + "\n");
        String[] r = tsql(conf.toString(), "alice", "secret", "batch" + version);
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("id\ttitle\tprice\n7\tZoë batch" + version + "\t2.5\n8\tNULL\tNULL\n"), r[1]);
        assertTrue(r[1].contains("(2 rows affected)") && r[1].contains("Msg 102") && r[1].contains("near 'x'"), r[1]);
      }
    } finally {
      RemotingServer.handlerFactory = engine;
    }
  }

  /** With a certificate: TLS for everything when the client requires it, else for the login only. */
  @Test
  void tlsWithAPfxCertificate(@TempDir Path dir) throws Exception {
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    Path pfx = dir.resolve("server.pfx");
    MySqlLoginTest.run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", pfx.toString(), "-storepass", "changeit", "-keypass", "changeit");
    Path require = dir.resolve("require.conf");
    Files.writeString(require, "[global]\n\tencryption = require\n");
    // Must run before the certificate is set: without one, a client that requires encryption is
    // refused. The certificate then stays on the shared server.
    String[] refused = tsql(require.toString(), "alice", "secret", "SELECT 1");
    assertNotEquals("0", refused[0], refused[1]);

    server.setSslCertificate(RemotingServer.CERT_PFX, pfx.toString(), "changeit", "");
    for (String conf : new String[]{require.toString(), null}) {
      String[] r = tsql(conf, "alice", "secret", "SELECT 6*7 AS answer");
      assertEquals("0", r[0], r[1]);
      assertTrue(r[1].contains("answer\n42\n"), r[1]);
    }
    // A wrong password over TLS is still reported as Msg 18456.
    assertTrue(tsql(require.toString(), "alice", "wrong", "SELECT 1")[1].contains("Msg 18456"));
  }

  @Test
  void clientsBeyondTheLimitAreToldSo() throws Exception {
    List<Process> open = new ArrayList<>();
    try {
      for (int i = 0; i < 2; i++) {
        // Its input is never closed, so each tsql stays logged in and holds a session. Discarding
        // the output keeps its pipe from filling.
        open.add(new ProcessBuilder("tsql", "-H", "127.0.0.1", "-p", String.valueOf(server.getPort()), "-U", "alice", "-P", "secret")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
      }
      // Waits up to about 10 s for both sessions to register before the third login.
      for (int i = 0; i < 100 && server.getSessionCount() < 2; i++) {
        Thread.sleep(100);
      }
      assertEquals(2, server.getSessionCount());
      String[] r = tsql(null, "alice", "secret", "SELECT 1");
      assertNotEquals("0", r[0]);
      assertTrue(r[1].contains("Msg 17809") && r[1].contains("Too many connections"), r[1]);
    } finally {
      for (Process p : open) {
        // Closing the input makes tsql exit. The loop below then waits for the sessions to end, so
        // later tests are not refused.
        p.getOutputStream().close();
        p.waitFor(10, TimeUnit.SECONDS);
      }
      for (int i = 0; i < 100 && server.getSessionCount() > 0; i++) {
        Thread.sleep(100);
      }
    }
  }
}
