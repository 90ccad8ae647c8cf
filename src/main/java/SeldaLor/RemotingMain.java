package SeldaLor;


/**
 * The program's start: parses the command line and starts the remoting daemon, or answers
 * --version, --build, --nodeid and --license. Exit codes: 0 done (or the server runs until it is
 * stopped), 1 the daemon could not start or the request failed, 2 a wrong command line.
 */
public class RemotingMain {
  static final String DAEMON_NAME = "SharePoint";

  public static void main(String[] args) {
    // run returns the exit code instead of exiting itself.
    System.exit(run(args));
  }

  static int run(String[] args) {
    ParsedArguments lines;
    try {
      lines = RemotingDaemon.parseArguments(args);
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      try {
        new HelpPrinter().printHelp(DAEMON_NAME, RemotingDaemon.buildOptions());
      } catch (InfoException helpError) {
        System.err.println(helpError.getMessage());
      }
      // 2 means the command line could not be parsed; help has already gone to stderr.
      return 2;
    }
    try {
      if (lines.hasOption(RemotingDaemon.versionOption)) {
        System.out.println(productInfo("Version"));
        return 0;
      }
      if (lines.hasOption(RemotingDaemon.buildKey)) {
        // The build number is the third part of the version, e.g. 8301 in 21.0.8301.0.
        String[] parts = productInfo("Version").split("\\.");
        // With fewer than three parts, the last part is printed. For example, 21.0 prints 0.
        System.out.println(parts.length > 2 ? parts[2] : parts[parts.length - 1]);
        return 0;
      }
      if (lines.hasOption(RemotingDaemon.nodeIdKey)) {
        // The node id ConnectorInfo reports is LicenseManager's.
        System.out.println(LicenseManager.LIC_GETNODEID());
        return 0;
      }
      if (lines.hasOption(RemotingDaemon.licenseKey)) {
        // Prints the refusal on stderr and always ends with 1.
        System.err.println(LicenseInfo.getInstallRefusal());
        return 1;
      }
      if (lines.hasOption(RemotingDaemon.helpKey)) {
        // On this path no shutdown hook is added and the main thread does not wait.
        RemotingDaemon.startServer(new RemotingServer(), lines, DAEMON_NAME);
        return 0;
      }
      RemotingServer server = new RemotingServer();
      RemotingDaemon.startServer(server, lines, DAEMON_NAME);
      // Stops the server when the JVM exits, for example on Ctrl+C, which closes the open
      // sessions.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          server.stop();
        } catch (Exception e) {
          System.err.println(e.getMessage());
        }
      }));
      // The listener thread keeps the process alive until it is stopped.
      Thread.currentThread().join();
      // Joining the current thread never returns. An interrupt lands in the catch and gives 1.
      return 0;
    } catch (Exception e) {
      System.err.println(PlatformUtil.getErrorMessage(e));
      return 1;
    }
  }

  /** What ConnectorInfo reports for a key. */
  static String productInfo(String key) {
    return ConnectorInfo.getInfo(key);
  }
}
