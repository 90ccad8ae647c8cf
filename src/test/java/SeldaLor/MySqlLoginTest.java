/*
 * Starts one RemotingServer for the whole class on a system-chosen port, with two databases, four
 * users and a set of grants. It then runs the mariadb and mariadb-admin client programs as child
 * processes and checks their exit codes and output. The tests cover password and user checks,
 * per-database grants at login, on COM_INIT_DB and inside statements, and a TLS login. The whole
 * class is skipped when the client programs are missing.
 */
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
 * Login, grants, COM_INIT_DB, COM_PING and TLS of the MySQL-protocol server, driven by Debian's
 * mariadb client programs.
 */
class MySqlLoginTest {
  static RemotingServer server;

  @BeforeAll
  static void start() throws Exception {
    // Aborting here skips every test before server is assigned, which is why stop checks for null.
    assumeTrue(new File("/usr/bin/mariadb-admin").canExecute(), "mariadb-client is not installed");
    server = new RemotingServer();
    server.setName("Test");
    server.applyProtocol();
    server.addDatabase("lists", "URL=http://127.0.0.1:1/");
    server.addDatabase("other", "URL=http://127.0.0.1:2/");
    server.addUser("alice", "secret");
    server.enableUser("alice");
    server.addUser("bob", "pw");
    server.enableUser("bob");
    server.addUser("carol", "pw");
    server.enableUser("carol");
    // dave is added but never enabled, so his grant on lists does not let him log in.
    server.addUser("dave", "pw");
    server.grantAccess("lists", "alice");
    server.grantAccess("other", "alice");
    server.grantAccess("other", "bob");
    server.grantAccess("lists", "dave");
    // Port 0 asks for a free port; client later reads the one actually bound through getPort.
    server.setPort(0);
    server.setMaxConnections(5);
    server.setMaxPoolSize(5);
    server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
  }

  static String[] client(String program, String user, String password, String... more) throws Exception {
    // Returns the exit code as text in element 0 and the merged stdout and stderr in element 1. A
    // client still running after 30 seconds fails the test.
    List<String> cmd = new ArrayList<>(Arrays.asList(program, "-h127.0.0.1", "-P" + server.getPort(), "-u" + user, "-p" + password, "--connect-timeout=5"));
    cmd.addAll(Arrays.asList(more));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    assertTrue(p.waitFor(30, TimeUnit.SECONDS), "client hung");
    return new String[]{String.valueOf(p.exitValue()), new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8)};
  }

  @Test
  void loginAndPing() throws Exception {
    String[] r = client("mariadb-admin", "alice", "secret", "ping");
    assertEquals("0", r[0], r[1]);
    assertTrue(r[1].contains("mysqld is alive"), r[1]);
  }

  @Test
  void wrongPasswordUnknownUserAndDisabledUserAreRefused() throws Exception {
    // A wrong password, a user the server does not know and a user who is not enabled must all
    // yield the same access-denied message naming that user.
    for (String[] login : new String[][]{{"alice", "wrong"}, {"nobody", "pw"}, {"dave", "pw"}}) {
      String[] r = client("mariadb", login[0], login[1], "-e", "");
      assertNotEquals("0", r[0]);
      assertTrue(r[1].contains("Access denied for user '" + login[0] + "'"), r[1]);
    }
  }

  @Test
  void grantsDecideDatabasesAtLoginAndOnUse() throws Exception {
    // carol is enabled but holds no grant at all.
    String[] none = client("mariadb", "carol", "pw", "-e", "");
    assertNotEquals("0", none[0]);
    assertTrue(none[1].contains("no database is granted"), none[1]);
    // bob may use "other" but not "lists", by name at login or later by COM_INIT_DB.
    String[] denied = client("mariadb", "bob", "pw", "-D", "lists", "-e", "");
    assertTrue(denied[1].contains("Access denied for user 'bob'@'127.0.0.1' to database 'lists'"), denied[1]);
    String[] unknown = client("mariadb", "bob", "pw", "-D", "nosuch", "-e", "");
    assertTrue(unknown[1].contains("Unknown database 'nosuch'"), unknown[1]);
    // OTHER in upper case is accepted, so database names are matched without regard to case.
    assertEquals("0", client("mariadb", "bob", "pw", "-D", "OTHER", "-e", "")[0]);
    // each database a statement names is checked: a join, a sub-select, a union and a derived table over "lists"
    for (String sql : new String[]{"SELECT a.ID FROM t a JOIN lists.t b ON a.ID = b.ID", "SELECT (SELECT MAX(ID) FROM lists.t)",
        "SELECT ID FROM t UNION ALL SELECT ID FROM lists.t", "SELECT x.ID FROM (SELECT ID FROM lists.t) x"}) {
      // Each statement names lists.t only inside a join, sub-select, union or derived table, and
      // must still be refused with error 1044.
      String[] named = client("mariadb", "bob", "pw", "-D", "other", "-e", sql);
      assertTrue(named[1].contains("ERROR 1044") && named[1].contains("Access denied for user 'bob'"), named[1]);
    }
    // alice holds both grants, so the same join passes the check.
    String[] granted = client("mariadb", "alice", "secret", "-D", "other", "-e", "SELECT a.ID FROM t a JOIN lists.t b ON a.ID = b.ID");
    assertFalse(granted[1].contains("Access denied"), granted[1]);
  }

  @Test
  void tlsWithAPfxCertificate(@TempDir Path dir) throws Exception {
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    Path pfx = dir.resolve("server.pfx");
    Path ca = dir.resolve("ca.pem");
    run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
        "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", pfx.toString(),
        "-storepass", "changeit", "-keypass", "changeit");
    run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", pfx.toString(), "-storepass", "changeit", "-file", ca.toString());
    // The server gets the same certificate that was exported to ca.pem, which the client is told
    // to trust.
    server.setSslCertificate(RemotingServer.CERT_PFX, pfx.toString(), "changeit", "127.0.0.1");
    // The client insists on TLS with this very certificate.
    String[] r = client("mariadb-admin", "alice", "secret", "--ssl", "--ssl-verify-server-cert", "--ssl-ca=" + ca, "ping");
    assertEquals("0", r[0], r[1]);
    assertTrue(r[1].contains("mysqld is alive"), r[1]);
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Reads all output before waiting, and uses it as the failure message when the exit code is
    // not 0.
    assertEquals(0, p.waitFor(), out);
  }
}
