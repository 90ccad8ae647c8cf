/*
 * Drives RemotingDaemon.parseArguments and startServer against a RecordingServer, then reads back
 * the port, limits, variables, databases and grants the daemon set. RecordingServer logs
 * connection tests and the start instead of opening a listener. The start helper writes an
 * optional config text to a temp file and appends -f with its path, so each test mixes a config
 * with command-line options. One test also starts a real server on port 0 to read its log. The
 * last test swaps System.out and System.err to capture the help text, restoring them in finally.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon's start-up rules: what the command line, the config file and the defaults give the
 * server, and which users may use which databases.
 */
class RemotingDaemonTest {
  /** A server that records the connection tests and the start instead of opening anything. */
  static class RecordingServer extends RemotingServer {
    /**
     * Every connection string the daemon tests, in call order.
     */
    final List<String> tested = new ArrayList<>();
    /**
     * The last value passed to setMaxConnections. The super call keeps the real setting as well.
     */
    int maxConnections;
    boolean started;

    @Override
    public void testConnection(String connectionString) {
      tested.add(connectionString);
    }

    @Override
    public void setMaxConnections(int max) {
      maxConnections = max;
      super.setMaxConnections(max);
    }

    /**
     * Only flags the start, so no port is opened and getPort keeps the configured value, such as 0
     * for -P 0.
     */
    @Override
    public synchronized void start() {
      started = true;
    }
  }

  @TempDir
  Path dir;

  /**
   * Runs the daemon's start on a fresh RecordingServer. A non-null config text is written to
   * daemon.ini in the temp dir and passed by -f after the other options.
   */
  RecordingServer start(String ini, String... args) throws Exception {
    List<String> all = new ArrayList<>(List.of(args));
    if (ini != null) {
      Path file = dir.resolve("daemon.ini");
      Files.writeString(file, ini);
      all.add("-f");
      all.add(file.toString());
    }
    RecordingServer server = new RecordingServer();
    RemotingDaemon.startServer(server, RemotingDaemon.parseArguments(all.toArray(new String[0])), "Test");
    return server;
  }

  /**
   * Sections for server settings, two user accounts, two databases by connection string (only
   * sales carrying Timeout) and one variable whose key and value carry spaces.
   */
  static final String INI = String.join("\n",
      "[mysqld]", "port=4000", "max-connections=7", "logformat=3",
      "[users]", "alice=a1", "bob=b1",
      "[databases]", "sales=URL=http://127.0.0.1:1/sales;Timeout=30", "hr=URL=http://127.0.0.1:1/hr",
      "[mysql_vars]", "sql_mode = ANSI ");

  @Test
  void commandLineStartsTheServer() throws Exception {
    // With no config file, the -c string is the only one tested and max connections falls back to
    // 25.
    RecordingServer s = start(null, "-c", "URL=http://127.0.0.1:1/", "-d", "site", "-u", "u", "-p", "pw", "-P", "0");
    assertTrue(s.started);
    assertEquals(List.of("URL=http://127.0.0.1:1/"), s.tested);
    assertEquals(0, s.getPort());
    assertEquals(25, s.maxConnections);
    // On port 0 the log names the port the server really opened.
    Path log = dir.resolve("d.log");
    // A real server whose testConnection does nothing, so the start goes ahead without reaching
    // URL=x.
    RemotingServer real = new RemotingServer() {
      @Override
      public void testConnection(String connectionString) {
      }
    };
    // -v 2 and -g write a log file. The port actually opened is read before the server is stopped,
    // and only then is the log checked.
    RemotingDaemon.startServer(real, RemotingDaemon.parseArguments(new String[]{"-c", "URL=x", "-P", "0", "-v", "2", "-g", log.toString(), "-F", "0"}), "Test");
    int opened = real.getPort();
    real.stop();
    assertTrue(opened > 0 && Files.readString(log).contains("running on port " + opened + "."), Files.readString(log));
    // The -d database named site is found as SITE, and the -u user is enabled and granted it.
    assertTrue(s.databases.getDatabase("SITE").hasAccess("u"));
    assertTrue(s.databases.findUser("u").isEnabled());
  }

  @Test
  void commandLineWinsOverConfigAndConfigOverDefaults() throws Exception {
    // -P and -F override the config's port and logformat, while max-connections still comes from
    // the config's 7.
    RecordingServer s = start(INI, "-P", "5000", "-F", "1");
    assertEquals(5000, s.getPort());
    assertEquals(7, s.maxConnections);
    assertEquals(1, s.getVariable(RemotingServer.LOG_FORMAT));
    // The spaces around sql_mode's key and value are trimmed.
    assertEquals("ANSI", s.globalVariables.getValue("sql_mode"));
    // Only sales carries a Timeout, which becomes the connection timeout.
    assertEquals("30", s.getVariable(RemotingServer.CONNECTION_TIMEOUT));
    // Without -d the first config database is tested.
    assertEquals(List.of("URL=http://127.0.0.1:1/sales;Timeout=30"), s.tested);
    // Without -F, the config's logformat=3 stands.
    assertEquals(3, start(INI).getVariable(RemotingServer.LOG_FORMAT));
  }

  @Test
  void databaseFromCommandLineUsesItsOwnConfigEntry() throws Exception {
    // -d selects the sales entry, so only its string is tested and hr is never loaded.
    RecordingServer s = start(INI, "-d", "sales");
    assertEquals(List.of("URL=http://127.0.0.1:1/sales;Timeout=30"), s.tested);
    assertNull(s.databases.getDatabase("hr"));
    assertNotNull(s.databases.getDatabase("sales"));
  }

  @Test
  void grantsFollowTheAclSectionOrElseGoToEveryConfigUser() throws Exception {
    // Without an [acl] section, each database is open to every config user, and an upper-case user
    // name still matches.
    RecordingServer open = start(INI);
    assertTrue(open.databases.getDatabase("hr").hasAccess("bob"));
    assertTrue(open.databases.getDatabase("sales").hasAccess("ALICE"));

    // With [acl], each database grants only the users listed for it.
    RecordingServer acl = start(INI + "\n[acl]\nsales=alice, bob\nhr=bob\n");
    assertTrue(acl.databases.getDatabase("sales").hasAccess("alice"));
    assertFalse(acl.databases.getDatabase("hr").hasAccess("alice"));
    assertTrue(acl.databases.getDatabase("hr").hasAccess("bob"));

    // The privilege checker reads the same grants (tables) and accounts (server-wide statements).
    PrivilegeChecker hr = PrivilegeChecker.create(acl.databases, acl.databases.getDatabase("hr"));
    assertFalse(hr.isAllowed("alice", StatementType.SELECT));
    assertTrue(hr.isAllowed("bob", StatementType.INSERT));
    assertTrue(hr.isAllowed("alice", StatementType.SET));
    assertFalse(hr.isAllowed("nobody", StatementType.SET));
  }

  @Test
  void commandLineUserReplacesOrPicksConfigUsers() throws Exception {
    // A -u name unknown to the config replaces all config users and takes over their grants. This
    // holds also on a database given by -d and -c that [acl] does not list.
    RecordingServer replaced = start(INI, "-u", "carol", "-p", "c1");
    assertNotNull(replaced.databases.findUser("carol"));
    assertNull(replaced.databases.findUser("alice"));
    assertTrue(replaced.databases.getDatabase("sales").hasAccess("carol")); // it takes over the config users' access
    assertTrue(start(INI + "\n[acl]\nsales=alice\n", "-u", "carol", "-p", "c1", "-d", "new", "-c", "URL=x").databases.getDatabase("new").hasAccess("carol"));

    // A -u name that the config knows, matched regardless of case, keeps only that user.
    RecordingServer picked = start(INI, "-u", "BOB");
    assertNotNull(picked.databases.findUser("bob"));
    assertNull(picked.databases.findUser("alice"));
  }

  @Test
  void tdsFromTheCommandLineOrTheCommonSectionReadsTdsdAndConfig() throws Exception {
    // Adds a [tdsd] section with its own port and limit, and a [config] section holding one
    // variable.
    String ini = INI + "\n[tdsd]\nport=4100\nmax-connections=3\n[config]\nQueryPassthrough = true\n";
    // TDS is chosen either by -t tds or by protocol=TDS in [common], and both ways must read
    // [tdsd] and [config] and report the TDS server version.
    for (RecordingServer s : new RecordingServer[]{start(ini, "-t", "tds"), start("[common]\nprotocol=TDS\n" + ini)}) {
      assertEquals(4100, s.getPort());
      assertEquals(3, s.maxConnections);
      assertEquals("true", s.globalVariables.getValue("QueryPassthrough"));
      assertTrue(s.globalVariables.getValue(VariableStore.VERSION).startsWith(TdsProtocol.SERVER_VERSION), s.globalVariables.getValue(VariableStore.VERSION));
    }
    // MySQL reads [mysqld] and leaves [config] alone.
    RecordingServer mysql = start(ini);
    assertEquals(4000, mysql.getPort());
    assertNull(mysql.globalVariables.getValue("QueryPassthrough"));
  }

  @Test
  void helpStartsNothingAndFailuresStopTheStart() throws Exception {
    // The streams are saved so that finally restores them even when an assertion fails.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    try {
      RecordingServer help = start(null, "--help");
      assertFalse(help.started);
      assertTrue(printed.toString().contains("--logformat"), printed.toString());

      // No connection string anywhere, and a -d that the config does not know.
      InfoException none = assertThrows(InfoException.class, () -> start(null, "-u", "u", "-p", "p"));
      assertEquals("The remoting daemon cannot be started.", none.getMessage());
      assertThrows(InfoException.class, () -> start(INI, "-d", "nosuch"));
      // A non-numeric port in the config fails the start too.
      assertThrows(InfoException.class, () -> start(INI.replace("port=4000", "port=x")));

      // The program's start refuses to install a licence and rejects unknown options.
      assertEquals(1, RemotingMain.run(new String[]{"--license"}));
      assertEquals(2, RemotingMain.run(new String[]{"--no-such-option"}));
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }
}
