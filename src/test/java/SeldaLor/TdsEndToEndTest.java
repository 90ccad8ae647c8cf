package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The daemon started as a user starts it, with -t TDS, over the SharePoint stand-in of stubs/,
 * driven by FreeTDS's tsql.
 */
class TdsEndToEndTest {
  /**
   * Each "go" runs a batch and "exit" ends tsql. Closing its input keeps tsql from waiting for
   * more.
   */
  static String[] tsql(int port, String user, String password, String batch) throws Exception {
    Process p = new ProcessBuilder("tsql", "-H", "127.0.0.1", "-p", String.valueOf(port), "-U", user, "-P", password)
        .redirectErrorStream(true).start();
    p.getOutputStream().write((batch + "\ngo\nexit\n").getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    String out = DaemonEndToEndTest.output(p);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "tsql hung");
    return new String[]{String.valueOf(p.exitValue()), out};
  }

  @Test
  void tdsDaemonServesTheSiteAndRefusesAWrongPassword() throws Exception {
    assumeTrue(new File("/usr/bin/tsql").canExecute(), "freetds-bin is not installed");
    StandIn standIn = new StandIn();
    Process daemon = null;
    try {
      String site = "URL=" + standIn.base + "/sites/demo;AuthScheme=Basic;User=alice;Password=secret";
      int port;
      // Binds port 0 to learn a free port, then closes it so the daemon can bind it. The port can
      // be taken in between.
      try (ServerSocket s = new ServerSocket(0)) {
        port = s.getLocalPort();
      }
      daemon = DaemonEndToEndTest.java("-t", "TDS", "-c", site, "-d", "sites", "-u", "bob", "-p", "pw", "-P", String.valueOf(port));
      // Polls up to 100 times at 100 ms, about 10 s, until a connect succeeds. It fails early if
      // the daemon exits.
      for (int i = 0; ; i++) {
        // A local copy, because daemon is reassigned and the lambda needs an effectively final
        // value.
        Process d = daemon;
        // The message is a supplier, so the daemon's output is read only on failure.
        assertTrue(d.isAlive() && i < 100, () -> "the daemon did not start: " + DaemonEndToEndTest.output(d));
        try (Socket ignored = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException notYet) {
          Thread.sleep(100);
        }
      }
      String[] r = tsql(port, "bob", "pw", "SELECT ID, Title, Priority, Done FROM Tasks WHERE Priority > 2\ngo\nSELECT * FROM nosuch.Tasks"
          + "\ngo\nEXEC DeleteList @List = 'NoSuchList'");
      // tsql exits 0 even though one batch reports an error.
      assertEquals("0", r[0], r[1]);
      // a boolean column goes as 1 or 0 (its text 'true' failed the row)
      assertTrue(r[1].contains("ID\tTitle\tPriority\tDone\n3\tSet up build\t3\t0\n6\tUpdate docs\t3\t1\n9\tLoad test\t3\t1\n12\tRetrospective\t3\t1\n(4 rows affected)"), r[1]);
      assertTrue(r[1].contains("Msg 911") && r[1].contains("Unknown database 'nosuch'"), r[1]);
      // a result without columns is a plain DONE, no error
      assertEquals(1, r[1].split("Msg ").length - 1, r[1]);
      String[] wrong = tsql(port, "bob", "nope", "SELECT 1");
      assertNotEquals("0", wrong[0]);
      assertTrue(wrong[1].contains("Msg 18456") && wrong[1].contains("Access denied for user 'bob'"), wrong[1]);
    } finally {
      if (daemon != null) {
        // Runs in finally so a failed assertion does not leave the daemon holding the port.
        daemon.destroy();
      }
      standIn.stop();
    }
  }
}
