package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon as a user starts it (the jar's main class in its own process) over the SharePoint
 * stand-in of stubs/, driven by Debian's mariadb client.
 */
class DaemonEndToEndTest {
  static StandIn standIn;
  static String site;
  Process daemon;
  int port;

  @BeforeAll
  static void startStandIn() throws Exception {
    // Without the client binary every test here is skipped, not failed.
    assumeTrue(new File("/usr/bin/mariadb").canExecute(), "mariadb-client is not installed");
    standIn = new StandIn();
    site = "URL=" + standIn.base + "/sites/demo;AuthScheme=Basic;User=alice;Password=secret";
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    if (standIn != null) {
      standIn.stop();
    }
  }

  @AfterEach
  void stopDaemon() {
    if (daemon != null) {
      daemon.destroy();
    }
  }

  static Process java(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "SeldaLor.RemotingMain"));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  /** Starts the daemon on a free port and waits until it accepts connections. */
  void startDaemon(String... args) throws Exception {
    // Port 0 yields a free port; the probe socket is closed before the daemon is told to bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    List<String> all = new ArrayList<>(Arrays.asList(args));
    all.addAll(List.of("-P", String.valueOf(port)));
    daemon = java(all.toArray(new String[0]));
    // Up to 100 tries of 100 ms, about ten seconds; checking isAlive each round turns an early
    // exit into a failure showing the daemon's output.
    for (int i = 0; i < 100; i++) {
      // The message supplier runs only on failure, when the process has ended, so reading its
      // output does not wait on a live process.
      assertTrue(daemon.isAlive(), () -> "the daemon stopped: " + output(daemon));
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        return;
      } catch (java.io.IOException notYet) {
        Thread.sleep(100);
      }
    }
    fail("the daemon did not start");
  }

  static String output(Process p) {
    try {
      return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    } catch (java.io.IOException e) {
      return e.getMessage();
    }
  }

  /** Runs the mariadb client; returns {exit code, output}. */
  String[] client(String user, String password, String sql) throws Exception {
    Process p = new ProcessBuilder("mariadb", "-h127.0.0.1", "-P" + port, "-u" + user, "-p" + password, "--skip-ssl",
        "--connect-timeout=5", "-e", sql).redirectErrorStream(true).start();
    // exitValue throws while the process runs, so it is read only after waitFor returned true.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "client hung");
    return new String[]{String.valueOf(p.exitValue()), output(p)};
  }

  /** What a user sees: databases, USE, the lists, a list's columns, a filtered SELECT and an INSERT. */
  void sessionWorks(String user, String password) throws Exception {
    // With -e and no terminal the client prints tab-separated rows under a header line, which the
    // expected strings below spell out.
    String[] r = client(user, password, "SHOW DATABASES; USE sites; SELECT DATABASE(); SHOW TABLES; DESCRIBE Tasks");
    assertEquals("0", r[0], r[1]);
    assertTrue(r[1].contains("Database\nINFORMATION_SCHEMA\nsites\n"), r[1]);
    assertTrue(r[1].contains("DATABASE()\nsites\n"), r[1]);
    assertTrue(r[1].contains("Tables_in_sites\nAttachments\nFileVersions\nGetValidTerms\nGroups\nLists\nPermissions\nRoles\nShared Documents\nSubsites\nTasks\nUsers\nViews\n"), r[1]);
    assertTrue(r[1].contains("ID\tint\tNO\tPRI"), r[1]);
    assertTrue(r[1].contains("Due Date\tdatetime\tYES"), r[1]);
  }

  @Test
  void commandLineStartServesAndRefuses() throws Exception {
    startDaemon("-c", site, "-d", "sites", "-u", "bob", "-p", "pw");
    sessionWorks("bob", "pw");
    String[] wrong = client("bob", "nope", "SELECT 1");
    assertNotEquals("0", wrong[0]);
    assertTrue(wrong[1].contains("ERROR 1045") && wrong[1].contains("Access denied for user 'bob'"), wrong[1]);
    String[] unknown = client("bob", "pw", "USE nosuch");
    assertTrue(unknown[1].contains("ERROR 1049") && unknown[1].contains("Unknown database 'nosuch'"), unknown[1]);
    String[] syntax = client("bob", "pw", "SELEC 1");
    assertTrue(syntax[1].contains("ERROR 1064"), syntax[1]);
    // SHOW: the procedures ROUTINES lists, every open session (one idle), the global values; an unknown SHOW is a syntax error
    Process idle = new ProcessBuilder("mariadb", "-h127.0.0.1", "-P" + port, "-ubob", "-ppw", "--skip-ssl").start();
    // The idle session was started without waiting; the loop retries up to 50 times until
    // PROCESSLIST lists it as Sleep.
    String[] show;
    // The session's wait_timeout of 5 must not change the global value, still 7200.
    for (int i = 0; !(show = client("bob", "pw", "SHOW PROCEDURE STATUS LIKE 'CheckIn%'; SET SESSION wait_timeout = 5;"
        + " SHOW GLOBAL VARIABLES LIKE 'wait_timeout'; SHOW PROCESSLIST"))[1].contains("\tSleep\tNULL\n") && i < 50; i++) {
      Thread.sleep(100);
    }
    idle.destroy();
    assertTrue(show[1].startsWith("Db\tName\tType\tSecurity_type\tComment\nsites\tCheckInDocument\tPROCEDURE\tINVOKER\tChecks in a document"
        + " to SharePoint and releases the lock on the document.\nVariable_name\tValue\nwait_timeout\t7200\nId\tUser\tHost\tdb\tCommand\tInfo\n")
        && show[1].contains("\tbob\t127.0.0.1\tsites\tSleep\tNULL\n") && show[1].contains("\tbob\t127.0.0.1\tsites\tQuery\tSHOW PROCESSLIST\n"), show[1]);
    assertTrue(client("bob", "pw", "SHOW nonsense")[1].contains("ERROR 1064"));
    // a procedure whose result has no columns (the site's error for a missing list is ignored) is answered with OK
    assertEquals("n\n1\n", client("bob", "pw", "USE sites; EXEC DeleteList @List = 'NoSuchList'; SELECT 1 AS n")[1]);
    // a table's database part names the database; the information schema runs through the engine
    String[] other = client("bob", "pw", "SELECT * FROM nosuch.Tasks");
    assertTrue(other[1].contains("ERROR 1049") && other[1].contains("Unknown database 'nosuch'"), other[1]);
    // each table of a join read from the database its name gives, the name stripped for that database
    String[] joined = client("bob", "pw", "SELECT COUNT(*) AS n, MAX(b.Title) AS t FROM sites.Tasks a JOIN sites.Tasks b ON a.ID = b.ID WHERE a.ID < 3");
    // IDs 1 and 2 pass a.ID < 3, so the self-join counts two rows.
    assertEquals("n\tt\n2\tWrite spec\n", joined[1]);
    // a SELECT without FROM whose sub-selects read a list runs on the list's database, not on INFORMATION_SCHEMA
    assertEquals("n\n11\n", client("bob", "pw", "USE sites; SELECT (SELECT MAX(ID) FROM Tasks) - (SELECT MIN(ID) FROM Tasks) AS n")[1]);
    // Batch output escapes newlines and tabs inside a value as \n and \t, which the ROUTINES
    // definition checked below relies on.
    String[] schema = client("bob", "pw", "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = 'sites' AND TABLE_NAME LIKE 'T%'; SELECT 6*7, UPPER('a');"
        + " SELECT ROUTINE_NAME, ROUTINE_DEFINITION FROM information_schema.routines WHERE ROUTINE_SCHEMA = 'sites' AND ROUTINE_NAME LIKE 'CheckIn%'");
    assertEquals("0", schema[0], schema[1]);
    assertTrue(schema[1].contains("TABLE_NAME\nTasks\n") && schema[1].contains("42\tA"), schema[1]);
    // the database's stored procedures (its schema's procedure scripts) as ROUTINES rows, their inputs in the definition
    assertTrue(schema[1].endsWith("ROUTINE_NAME\tROUTINE_DEFINITION\nCheckInDocument\tCREATE DEFINER=`admin`@`localhost` PROCEDURE `CheckInDocument`(IN File VARCHAR, IN Library VARCHAR, IN Comment VARCHAR, IN RemoteFile VARCHAR)\\n\\tREADS SQL DATA\\nBEGIN\\nEND\n"), schema[1]);
    // what a JDBC driver reads at connect: several variables in one SELECT, bound from the daemon's variables
    String[] vars = client("bob", "pw", "SET @x = 5; SELECT @@session.auto_increment_increment AS i, @@max_allowed_packet AS m, @x + 1 AS y;"
        + " USE sites; SELECT DATABASE(), USER()");
    assertEquals("i\tm\ty\n1\t16777216\t6\nDATABASE()\tUSER()\nsites\tbob\n", vars[1]);
    // a lone variable is labelled as written or by its alias (it was always @@name)
    assertEquals("@x\n5\nv\n16777216\n", client("bob", "pw", "SET @x = 5; SELECT @x; SELECT @@max_allowed_packet AS v")[1]);
    // an unaliased item is labelled with its text as written, not as the engine rewrote it
    String[] labels = client("bob", "pw", "SELECT UPPER(Title), Priority+1, COUNT(Title) FROM sites.Tasks WHERE ID=1 GROUP BY Title, Priority");
    assertEquals("UPPER(Title)\tPriority+1\tCOUNT(Title)\nWRITE SPEC\t2\t1\n", labels[1]);
    assertEquals("COUNT(DISTINCT Status)\n3\n", client("bob", "pw", "SELECT COUNT(DISTINCT Status) FROM sites.Tasks")[1]);

    // a list's rows with a WHERE; an item inserted, updated and deleted, read back each time
    String[] tasks = client("bob", "pw", "USE sites; SELECT * FROM Tasks WHERE Priority > 2 AND Status = 'Closed'");
    assertEquals("0", tasks[0], tasks[1]);
    // The filter keeps rows 6, 9 and 12, so the output is the header and three rows.
    assertTrue(tasks[1].startsWith("ID\tTitle\tStatus\tPriority\tDue Date\t"), tasks[1]);
    // a boolean as MySQL sends it, 1 or 0
    assertTrue(tasks[1].contains("\n6\tUpdate docs\tClosed\t3\t2024-06-15 00:00:00\tCy Coder\t3\t1\t")
        && tasks[1].contains("\n9\tLoad test\t") && tasks[1].contains("\n12\tRetrospective\t") && tasks[1].split("\n").length == 4, tasks[1]);
    String[] writes = client("bob", "pw", "USE sites; INSERT INTO Tasks (Title, Priority, `Due Date`) VALUES ('From the client', 4, '2025-03-01');"
        + " SELECT LAST_INSERT_ID(); SELECT ID, Title, Priority, `Due Date`, Status FROM Tasks WHERE Title = 'From the client';"
        + " UPDATE Tasks SET Status = 'Closed' WHERE Priority > 3; SELECT Status FROM Tasks WHERE ID = 13;"
        + " DELETE FROM Tasks WHERE Title = 'From the client'; SELECT COUNT(*) FROM Tasks");
    // The new item takes ID 13, Priority 4 > 3 closes it, and deleting it brings the count back to
    // 12; the last-insert column is headed SCOPE_IDENTITY().
    assertEquals("SCOPE_IDENTITY()\n13\nID\tTitle\tPriority\tDue Date\tStatus\n13\tFrom the client\t4\t2025-03-01 00:00:00\tNULL\n"
        + "Status\nClosed\nCOUNT(*)\n12\n", writes[1]);
  }

  @Test
  void configFileStartWorksTheSameAndKeepsTheGrants(@TempDir Path dir) throws Exception {
    Path ini = dir.resolve("daemon.ini");
    // carol has a password but no grant under [acl], which names only alice for sites, and is
    // expected to be refused; the trailing empty string ends the file with a newline.
    Files.writeString(ini, String.join("\n", "[users]", "alice=a1", "carol=c1", "[databases]", "sites=" + site, "[acl]", "sites=alice", ""));
    startDaemon("-f", ini.toString());
    sessionWorks("alice", "a1");
    String[] refused = client("carol", "c1", "SHOW DATABASES");
    assertNotEquals("0", refused[0]);
    assertTrue(refused[1].contains("Access denied for user 'carol'"), refused[1]);
  }

  /** With Schema=REST the same statements run over the site's OData service; several rows go as one $batch. */
  @Test
  void restSchemaServesTheClient() throws Exception {
    StandIn own = new StandIn(); // its own site, as the writes below move the item ids
    // With Pagesize=5 the twelve rows counted below span three pages.
    startDaemon("-c", "URL=" + own.base + "/sites/demo;AuthScheme=Basic;User=alice;Password=secret;Schema=REST;Pagesize=5", "-d", "sites", "-u", "bob", "-p", "pw");
    String[] r = client("bob", "pw", "USE sites; SHOW TABLES; SELECT Id, Title FROM Tasks WHERE Priority > 2 ORDER BY Id DESC LIMIT 2;"
        + " SELECT COUNT(Title) AS n FROM Tasks WHERE Priority >= 1;"
        + " INSERT INTO Tasks (Title, Priority) VALUES ('Rest a', 4), ('Rest b', 5); SELECT Id, Operation FROM sys_identity; SELECT LAST_INSERT_ID();"
        + " UPDATE Tasks SET Priority = 1 WHERE Title = 'Rest a'; DELETE FROM Tasks WHERE Title = 'Rest b'; UPDATE Tasks SET Priority = Priority * 2;"
        + " SELECT Title, Priority FROM Tasks WHERE Id > 12");
    // Rest a's Priority is set to 1 then doubled to 2, Rest b is deleted, so only Rest a has Id >
    // 12.
    assertEquals("Tables_in_sites\nShared Documents\nTasks\nId\tTitle\n12\tRetrospective\n9\tLoad test\nn\n12\n"
        + "Id\tOperation\n13\tINSERTED\n14\tINSERTED\nSCOPE_IDENTITY()\n14\nTitle\tPriority\nRest a\t2\n", r[1]);
    String[] exec = client("bob", "pw", "USE sites; EXEC GetCurrentUser; CALL GetCurrentUser()");
    // EXEC and CALL must each return the same row once, so it appears exactly twice.
    assertEquals(2, exec[1].split("\n4\talice\talice\t", -1).length - 1, exec[1]);
    String[] bad = client("bob", "pw", "USE sites; INSERT INTO Tasks (Title, Priority) VALUES ('x', 'high')");
    // The site rejects 'high' for Priority with 400, and the daemon passes the status text through
    // under ERROR 1105.
    assertTrue(bad[1].contains("ERROR 1105") && bad[1].contains("400 Bad Request"), bad[1]);
    own.stop();
  }

  @Test
  void helpPrintsTheOptions() throws Exception {
    Process p = java("--help");
    // Reading the output first lets the process finish without blocking on a full pipe, and the
    // read ends when it exits.
    String out = output(p);
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue(), out);
    assertTrue(out.contains("--connection <connection>") && out.contains("--config-file") && out.contains("--max-connections"), out);
  }
}
