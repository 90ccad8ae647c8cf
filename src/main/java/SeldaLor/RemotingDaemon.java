/*
 * Defines the daemon's command-line options and starts a RemotingServer from three layers of
 * settings: built-in defaults, then an INI config file, then command-line values. startServer
 * reads the protocol and config file first, because the protocol chooses which INI section
 * supplies port, timeouts, logging and SSL. It then registers users, databases and access grants,
 * initialises logging, tests a connection and starts the server. Any exception during this
 * sequence is logged, the help text is printed, the server is stopped and a generic startup
 * exception is thrown. parseArguments and startServer each build their own option set through
 * buildOptions.
 */
package SeldaLor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Command-line handling and startup of the SharePoint remoting daemon.
 */
public class RemotingDaemon {
  /**
   * Each Key field is the short letter passed to hasOption and getOptionValue, and each Option
   * field is the long name; several long names are also used as key names inside the INI server
   * section, e.g. port and max-connections.
   */
  static public String connectionKey = "c";
  static public String connectionOption = "connection";
  static public String databaseKey = "d";
  static public String databaseOption = "database";
  static public String configFileKey = "f";
  static public String configFileOption = "config-file";
  static public String logFileKey = "g";
  static public String logFileOption = "logfile";
  static public String logFormatOption = "logformat";
  static public String logFormatKey = "F";
  static public String logRotationSchemeOption = "logrotationscheme";
  static public String helpKey = "h";
  static public String helpOption = "help";
  static public String licenseKey = "l";
  static public String licenseOption = "license";
  static public String maxConnectionsKey = "m";
  static public String maxConnectionsOption = "max-connections";
  static public String nodeIdKey = "n";
  static public String nodeIdOption = "nodeid";
  static public String buildKey = "b";
  static public String buildOption = "build";
  /**
   * The port key is upper-case P and the password key lower-case p, so the two differ only by
   * letter case.
   */
  static public String portKey = "P";
  static public String portOption = "port";
  static public String passwordKey = "p";
  static public String passwordOption = "password";
  static public String sessionTimeoutOption = "session-timeout";
  static public String clientTimeoutOption = "client-timeout";
  static public String protocolKey = "t";
  static public String protocolOption = "protocol";
  static public String testOption = "test";
  static public String userKey = "u";
  static public String userOption = "user";
  static public String verbosityKey = "v";
  static public String verbosityOption = "verbosity";
  static public String versionOption = "version";
  static public String tdsProtocol = "TDS";
  static public String mysqlProtocol = "MYSQL";
  static public String sslCertOption = "ssl-cert";
  static public String sslSubjectOption = "ssl-subject";
  static public String sslPasswordOption = "ssl-password";
  static public String installServiceOption = "install-service";
  static public String uninstallServiceOption = "uninstall-service";
  static public String runAsServiceOption = "runAsAService";
  /**
   * Section names of the INI file: mysqld or tdsd holds server settings depending on protocol,
   * users maps names to passwords, databases maps names to connection strings, acl maps a database
   * to comma-separated user names.
   */
  static public String mysqldSection = "mysqld";
  static public String tdsdSection = "tdsd";
  static public String usersSection = "users";
  static public String commonSection = "common";
  static public String databasesSection = "databases";
  static public String aclSection = "acl";
  static public String mysqlVarsSection = "mysql_vars";
  static public String configSection = "config";
  /**
   * Read only when no config file is named on the command line and a file of this name exists.
   */
  static public String defaultConfigFile = "CData.JDBC.SharePoint.Remoting.ini";

  /**
   * Registers a flag that takes no argument and has a short name.
   */
  static void addOption(OptionSet options, String longName, String shortName, String description) throws InfoException {
	  addOptionFull(options, longName, shortName, description, false, false, null);
  }

  /**
   * Despite the name, passing true for needsValue registers an option that requires an argument,
   * with the long name shown as the argument name.
   */
  static void addBooleanOption(OptionSet options, String longName, String shortName, String description, boolean needsValue) throws InfoException {
	  addOptionFull(options, longName, shortName, description, needsValue, false, null);
  }

  /**
   * Registers an option whose argument may be omitted; the shortName parameter is not used on this
   * path.
   */
  static void addOptionWithDefault(OptionSet options, String longName, String shortName, String description, String defaultValue) throws InfoException {
	  addOptionFull(options, longName, shortName, description, true, true, defaultValue);
  }

  static void addOptionFull(OptionSet options, String longName, String shortName, String description, boolean requiresArgument, boolean hasDefaultValue, String defaultValue) throws InfoException {
	  if (requiresArgument) {
		  if (hasDefaultValue) {
			  // The default value is shown as the argument name, e.g. the test option displays
			  // Database, and build is used without a short name.
			  options.addOption(new OptionDefinitionBuilder().longName(longName).requiresArgument().argumentName(defaultValue).optionalArgument().description(description).build());
		  } else {
			  options.addOption(new OptionDefinitionBuilder().longName(longName).requiresArgument().argumentName(longName).description(description).buildWithShortName(shortName));
		  }
	  } else {
		  options.addOption(new OptionDefinitionBuilder().longName(longName).description(description).buildWithShortName(shortName));
	  }
  }

  /**
   * Starts the SharePoint Remoting Daemon.
   */
  static public void startServer(RemotingServer daemon, ParsedArguments lines, String daemonName) throws Exception {
    // The parameter is copied into a local so that the catch block can log through it and stop it.
    RemotingServer httpd = daemon;
    httpd.setName(daemonName);
    OptionSet commandLineOptions = buildOptions();
    HelpPrinter helper = new HelpPrinter();

    try  {

      // With help requested, only the help text is printed and no server setting is applied.
      if (lines.hasOption(helpKey)) {
        helper.printHelp(daemonName, commandLineOptions);
      } else {

      String connectionString;
      String db = "";
      String user = "";
      String password = "";
      // These defaults match the help text: port 3306, 25 connections, 20-second session timeout
      // and 7200-second client timeout, log rotation 2 and verbosity 1.
      int port = 3306;
      int maxConnections = 25;
      int sessionTimeout = 20;
      int clientTimeout = 7200;
      String protocol = mysqlProtocol;
      Hashtable connStrings;
      String schemaDir = "";
      int verbosity = 1;
      int logLevel = 2;
      String logFile = null;
      String cfgFile = defaultConfigFile;
      IniFile daemonCfg = null;
      connectionString = null;
      connStrings = new Hashtable();
      Vector databaseList = null;
      Vector userList = null;
      Vector aclDatabases = null;
      Hashtable users = new Hashtable();
      String sslCert = "";
      String sslSubject = "";
      String sslPwd = "";

      if (lines.hasOption(protocolKey)) {
        protocol = lines.getOptionValue(protocolKey);
      }
      // The protocol is applied before the config file is read; a non-empty protocol in the common
      // section then replaces the command-line value and is applied again.
      httpd.setProtocol(protocol);
      if (lines.hasOption(configFileKey)) {
        cfgFile = lines.getOptionValue(configFileKey);
      }
      httpd.applyProtocol();
      if (!PlatformUtil.isNullOrEmpty(cfgFile) && PlatformUtil.fileExists(cfgFile)) {
        daemonCfg = IniFile.load(cfgFile);
        if (daemonCfg != null) {
          if (daemonCfg.hasSection(commonSection)) {
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(commonSection, protocolOption))) {
              protocol = daemonCfg.getValue(commonSection, protocolOption);
              httpd.setProtocol(protocol);
              httpd.applyProtocol();
            }
          }
          // Any protocol other than TDS, compared ignoring case, reads its settings from the
          // mysqld section.
          String serverSection = mysqldSection;
          if (protocol != null) {
            if (protocol.equalsIgnoreCase(tdsProtocol)) {
              serverSection = tdsdSection;
            }
          }
          if (daemonCfg.hasSection(serverSection)) {
            // [port, maxconnections, timeout, clienttimeout, log, loglevel]
            // Handle Port
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, portOption))) {
              // Integer.parseInt throws NumberFormatException on a non-numeric entry, and that
              // exception ends startup through the outer catch.
              port = Integer.parseInt(daemonCfg.getValue(serverSection, portOption));
            }
             // Handle Max Connections
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, maxConnectionsOption))) {
              maxConnections = Integer.parseInt(daemonCfg.getValue(serverSection, maxConnectionsOption));
            }
             // Handle Session Timeout
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, sessionTimeoutOption))) {
              sessionTimeout = Integer.parseInt(daemonCfg.getValue(serverSection, sessionTimeoutOption));
            }
            // Handle Client Timeout
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, clientTimeoutOption))) {
              clientTimeout = Integer.parseInt(daemonCfg.getValue(serverSection, clientTimeoutOption));
            }
            // Handle Verbosity
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, verbosityOption))) {
              verbosity = Integer.parseInt(daemonCfg.getValue(serverSection, verbosityOption));
            }
            // Handle Log
            logFile = daemonCfg.getValue(serverSection, logFileOption);
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, sslCertOption))) {
              sslCert = daemonCfg.getValue(serverSection, sslCertOption);
            }
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, sslSubjectOption))) {
              sslSubject = daemonCfg.getValue(serverSection, sslSubjectOption);
            }
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, sslPasswordOption))) {
              sslPwd = daemonCfg.getValue(serverSection, sslPasswordOption);
            }
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, logFormatOption))) {
              // Both logformat and logrotationscheme set the same level; when both are present the
              // rotation scheme, read second, wins.
              logLevel = clampLogLevel(Integer.parseInt(daemonCfg.getValue(serverSection, logFormatOption)));
            }
            if (!PlatformUtil.isNullOrEmpty(daemonCfg.getValue(serverSection, logRotationSchemeOption))) {
              logLevel = clampLogLevel(Integer.parseInt(daemonCfg.getValue(serverSection, logRotationSchemeOption)));
            }
          }

          // Handle Users
          if (daemonCfg.hasSection(usersSection)) {
            // Only key names are kept here; passwords are looked up from the users section when
            // users are added.
            userList = daemonCfg.getKeys(usersSection);
          }
          // Handle Databases
          if (daemonCfg.hasSection(databasesSection)) {
            databaseList = daemonCfg.getKeys(databasesSection);
          }
          // Handle ACL
          if (daemonCfg.hasSection(aclSection)) {
            aclDatabases = daemonCfg.getKeys(aclSection);
            // Each ACL key is a database name and its value a comma-separated user list, stored
            // per database and read back as a String array when access is granted.
            for (String database : (Vector<String>)aclDatabases) {
              users.put(database, PlatformUtil.split(daemonCfg.getValue(aclSection, database), ","));
            }
          }
          // Handle mysql_vars Section
          if (daemonCfg.hasSection(mysqlVarsSection)) {
            Vector mysqlVarsList = daemonCfg.getKeys(mysqlVarsSection);
            if (mysqlVarsList != null) {
              for (String varName : (Vector<String>)mysqlVarsList) {
                String varValue = daemonCfg.getValue(mysqlVarsSection, varName);
                // mysql_vars entries become server variables, with names and values trimmed,
                // whatever the protocol.
                httpd.setVariable(varName.trim(), (Object)varValue.trim());
              }
            }
          }
          // Handle config Section
          if (protocol.equalsIgnoreCase(tdsProtocol) && daemonCfg.hasSection(configSection)) {
            Vector sharepointCfgList = daemonCfg.getKeys(configSection);
            if (sharepointCfgList != null) {
              for (String pairName : (Vector<String>)sharepointCfgList) {
                String pairValue = daemonCfg.getValue(configSection, pairName);
                httpd.setVariable(pairName.trim(), (Object)pairValue.trim());
              }
            }
          }
        }
      }

      // Command-line values are read after the config file, so they override it, e.g. -P 3307 wins
      // over port=3306 in the INI file.
      if (lines.hasOption(connectionKey)) {
        connectionString = lines.getOptionValue(connectionKey);
      }
      if (lines.hasOption(databaseKey)) {
        db = lines.getOptionValue(databaseKey);
      }
      if (lines.hasOption(userKey)) {
        user = lines.getOptionValue(userKey);
      }
      if (lines.hasOption(passwordKey)) {
        password = lines.getOptionValue(passwordKey);
      }
      if (lines.hasOption(portKey)) {
        port = Integer.parseInt(lines.getOptionValue(portKey));
      }
      if (lines.hasOption(maxConnectionsKey)) {
        maxConnections = Integer.parseInt(lines.getOptionValue(maxConnectionsKey));
      }
      // These two options were registered without a short name, so they are looked up by their
      // long names.
      if (lines.hasOption(sessionTimeoutOption)) {
        sessionTimeout = Integer.parseInt(lines.getOptionValue(sessionTimeoutOption));
      }
      if (lines.hasOption(clientTimeoutOption)) {
        clientTimeout = Integer.parseInt(lines.getOptionValue(clientTimeoutOption));
      }
      if (lines.hasOption(verbosityKey)) {
        verbosity = Integer.parseInt(lines.getOptionValue(verbosityKey));
      }
      if (lines.hasOption(logFileKey)) {
        logFile = lines.getOptionValue(logFileKey);
      }
      if (lines.hasOption(logFormatKey)) {
        logLevel = clampLogLevel(Integer.parseInt(lines.getOptionValue(logFormatKey)));
      }
      // Logging variables are set only after both the config file and the command line have been
      // read, and before initLogging, so the logger starts with the final values.
      httpd.setVariable(RemotingServer.VERBOSITY, Integer.valueOf(verbosity));
      httpd.setVariable(RemotingServer.LOG_FILE, (Object)logFile);
      httpd.setVariable(RemotingServer.LOG_FORMAT, Integer.valueOf(logLevel));
      httpd.initLogging();

      if (!PlatformUtil.isNullOrEmpty(sslCert) && PlatformUtil.fileExists(sslCert)) {
        // The .pfx extension, compared ignoring case, selects certificate type 2 instead of 6; the
        // certificate is used only when the path exists.
        int type = 6;
        if (PlatformUtil.equalsIgnoreCase(".pfx",  PlatformUtil.getExtension(sslCert))) {
          type = 2;
        }
        httpd.setSslCertificate(type, sslCert, sslPwd, sslSubject);
      }
      if (PlatformUtil.isNullOrEmpty(user)) { // No user specified on the command line.
        if (daemonCfg != null && userList != null) { // add the config file users
          for (String userName : (Vector<String>)userList) {
            httpd.addUser(userName.trim(), daemonCfg.getValue(usersSection, userName));
            httpd.enableUser(userName.trim());
          }
        }
      } else {
        // A user given with a password is the only user added, and the config users are not
        // loaded; a user given without a password is added only if a config entry matches its name
        // ignoring case, taking that entry's password.
        if (!PlatformUtil.isNullOrEmpty(password)) {
          httpd.addUser(user.trim(), password);
          httpd.enableUser(user.trim());
        } else {
          if (daemonCfg != null && userList != null) {
            for (String userName : (Vector<String>)userList) {
              if (PlatformUtil.equalsIgnoreCase(userName.trim(), user.trim())) {
                httpd.addUser(userName.trim(), daemonCfg.getValue(usersSection, userName));
                httpd.enableUser(userName.trim());
              }
            }
          }
        }
      }

      // Allow commandline to load just one database
      if (PlatformUtil.isNullOrEmpty(db)) { // If no db was passed try to load it from config
        if (daemonCfg != null && databaseList != null) {
          String conn;
          // A command-line connection string with no database named makes every config database
          // share that one string; otherwise each database uses its own config entry.
          boolean multiDb = PlatformUtil.isNullOrEmpty(connectionString) ? false : true;
          for (String databaseName : (Vector<String>)databaseList) {
            if (multiDb) {
            conn = connectionString;
            } else {
            conn = daemonCfg.getValue(databasesSection, databaseName);
            }
            String expandedConn = ConnectionStringExpander.expand(conn);
            httpd.addDatabase(databaseName.trim(), expandedConn.trim());
            // Keys are trimmed and upper-cased so that later lookups by database name ignore case.
            connStrings.put(databaseName.trim().toUpperCase(), expandedConn.trim());
          }
          if (!multiDb) {
            if (databaseList != null && databaseList.size() > 0) {
              // Without a shared command-line string, the first database listed in the config file
              // supplies the default connection string, e.g. keys sales then hr select the
              // expanded sales string.
              connectionString = (String)connStrings.get(((String)databaseList.get(0)).trim().toUpperCase());
            }
          } else {
            connectionString = ConnectionStringExpander.expand(connectionString);
          }
        }
      } else { // A db was specified on the command line
        // With a database named, a command-line connection string is registered under that name
        // and no config database is added.
        if (!PlatformUtil.isNullOrEmpty(connectionString)) {
          connectionString = ConnectionStringExpander.expand(connectionString);
          httpd.addDatabase(db.trim(), connectionString.trim());
        } else {
          if (daemonCfg != null && databaseList != null) {
            for (String databaseName : (Vector<String>)databaseList) {
              String conn = daemonCfg.getValue(databasesSection, databaseName);
              // Only the config entry matching the command-line database sets the connection string.
              if (PlatformUtil.equalsIgnoreCase(databaseName.trim(), db.trim())) {
                connectionString = ConnectionStringExpander.expand(conn);
                httpd.addDatabase(databaseName.trim(), connectionString.trim());
              }
            }
          }
        }
        // The chosen string is also stored under the upper-cased command-line name for the timeout
        // scan and for the test option.
        connStrings.put(db.trim().toUpperCase(), connectionString.trim());
      }

      if (connStrings.size() > 0) {
        Iterator it = connStrings.values().iterator();
        String connectionTimeoutVal;
        while (it.hasNext()) {
          String conn = (String)it.next();
          // Hashtable iteration order is unspecified, so when several connection strings carry a
          // connection timeout, whichever is met first sets the server variable and the loop
          // stops.
          connectionTimeoutVal = findValueIgnoringCase(ConnectionStringParser.parse(conn), RemotingServer.CONNECTION_TIMEOUT);
          if (connectionTimeoutVal != null) {
          httpd.setVariable(RemotingServer.CONNECTION_TIMEOUT, (Object)connectionTimeoutVal);
          break;
          }
        }
      }

      // When an acl section exists, grants come only from it: each listed database gets exactly
      // the users named for it.
      if (null != aclDatabases) { // More detailed ACL from the config file
        for (String dbName : (Vector<String>)aclDatabases) {
          String[] userNames = (String[])users.get(dbName);
          if (userNames != null) {
            for (String userName : userNames) {
              httpd.grantAccess(dbName.trim(), userName.trim());
            }
          }
        }
      } else {
        // Without an ACL, every config user gets every config database; when either list is
        // missing, the command-line database and user are granted instead, even if one of them is
        // empty.
        if (databaseList != null && userList != null) {
          if (databaseList != null && userList != null) {
            for (String databaseName : (Vector<String>)databaseList) {
              for (String userName : (Vector<String>)userList) {
                httpd.grantAccess(databaseName.trim(), userName.trim());
              }
              // A command-line user with a password replaced the config users, so it gets their access.
              if (!PlatformUtil.isNullOrEmpty(user) && !PlatformUtil.isNullOrEmpty(password)) {
                httpd.grantAccess(databaseName.trim(), user.trim());
              }
            }
          }

        } else {
          httpd.grantAccess(db.trim(), user.trim());
        }
      }
      // The command-line user with a password is the only user: it may use the command-line
      // database, or every database when none is named, whatever the ACL names.
      if (!PlatformUtil.isNullOrEmpty(user) && !PlatformUtil.isNullOrEmpty(password)) {
        httpd.grantAccess(db.trim(), user.trim());
      }
  
      try {
        // A failure to write the startup line is logged as an error but does not stop startup.
        PlatformUtil.writeLog(Messages.format("{0} remoting server is starting.",new Object[]{daemonName}), LogFilePaths.resolve(logFile, logLevel));
      } catch (InfoException exc) {
        httpd.logError(Messages.format("The remoting server can't write to the log file at '{0}'. Error: {1}.",new Object[]{LogFilePaths.resolve(logFile, logLevel), exc.getMessage()}));
      }

      // The empty check runs after all sources were combined; the exception it throws is caught
      // below and turned into the generic startup failure.
      if (PlatformUtil.isNullOrEmpty(connectionString)) {
        throw Messages.exception("","The connection string cannot be empty.", new Object[0]);
      }
      if (!PlatformUtil.isNullOrEmpty(db)) {
        // Connection strings are logged only in masked form.
        httpd.logInfo(Messages.format("The database [{0}] connection string is {1}.",new Object[]{db, PlatformUtil.maskConnectionString(connectionString)}));
      } else if (databaseList != null) {
        for (String databaseName : (Vector<String>)databaseList) {
          String conn = (String)connStrings.get(databaseName.trim().toUpperCase());
          httpd.logInfo(Messages.format("The database [{0}] connection string is {1}.",new Object[]{databaseName, PlatformUtil.maskConnectionString(conn)}));
        }
      }
        
      if (lines.hasOption(testOption)) {
        String testDatabase = lines.getOptionValue(testOption);
        // The test database name is matched upper-cased against the stored keys; an empty or
        // unknown name falls back to the default connection string.
        if (!PlatformUtil.isNullOrEmpty(testDatabase) && connStrings.containsKey(testDatabase.toUpperCase())) {
          String testConnectionString = (String)connStrings.get(testDatabase.toUpperCase());
          httpd.testConnection(testConnectionString);
        } else {
          httpd.testConnection(connectionString);
        }
      } else {
        // The connection is tested before the port is set and the server started, so an exception
        // from the test prevents the server from starting.
        httpd.testConnection(connectionString);
      }
      httpd.logInfo(Messages.get("Connection test successful."));
      httpd.setPort(port);
      httpd.setMaxConnections(maxConnections);
      // The connection pool is sized to the same value as the connection limit.
      httpd.setMaxPoolSize(maxConnections);
      httpd.setSessionTimeout(sessionTimeout);
      // A client timeout of zero or less is not passed on, so the server keeps its own setting.
      if (clientTimeout > 0) {
        httpd.setClientTimeout(clientTimeout);
      }
      httpd.start();
      httpd.logInfo(Messages.format("{0} running on port {1}.",new Object[]{httpd.getName(), httpd.getPort() + ""}));

    }
  
    } catch (Exception exc) {
      // Any exception, including NumberFormatException from a non-numeric port or timeout, ends
      // here: the help text is printed and stopping is attempted, with errors from stop ignored.
      httpd.logError(Messages.format("Error: {0}",new Object[]{PlatformUtil.getErrorMessage(exc)}));
      helper.printHelp(daemonName, commandLineOptions);
      if (httpd != null) {
        try {
          httpd.stop();
        } catch (Exception exc2) {}
      }
      throw Messages.exception("RemotingException", "The remoting daemon cannot be started.", new Object[0]);
    }
  
  }

  /**
   * Defines every option that parseArguments accepts and that the help printer lists; the test
   * option's argument may be omitted.
   */
  public static OptionSet buildOptions() throws InfoException {

    OptionSet commandLineOptions = new OptionSet();

    addOption(commandLineOptions, helpOption, helpKey, Messages.get("Display this help and exit."));

    addBooleanOption(commandLineOptions, databaseOption, databaseKey,
                       Messages.get("The database that clients will use to connect. If multiple databases are specified in the config " + 
                       "file, connections are allowed to only the database specified on the command line."), true);

    addBooleanOption(commandLineOptions, userOption, userKey,
                       Messages.get("The user allowed to connect. Use a configuration file to configure multiple users. If a user " + 
                       "is specified on the command line, then only that user is given access."), true);

    addBooleanOption(commandLineOptions, passwordOption, passwordKey,
                       Messages.get("The password for the user specified with the user option. If both user and password are set " + 
                       "on the command line, the users section in the config file is ignored."), true);

    addBooleanOption(commandLineOptions, connectionOption, connectionKey,
                       Messages.get("The connection string used to connect to the data source being surfaced.  If no connection " + 
                       "string is specified on the command line, the connection string is read from the config file."), true);

    addBooleanOption(commandLineOptions, portOption, portKey,
                       Messages.get("The port number to use to listen for TCP/IP connections. The default is 3306."), true);

    addBooleanOption(commandLineOptions, maxConnectionsOption, maxConnectionsKey,
                       Messages.get("The maximum number of allowed TCP/IP connections. The default value is 25 connections."), true);

    addBooleanOption(commandLineOptions, sessionTimeoutOption, null,
                       Messages.get("The session timeout time in seconds. The default is 20."), true);

    addBooleanOption(commandLineOptions, clientTimeoutOption, null,
                       Messages.get("The client inactivity timeout time in seconds. The default is 7200."), true);

    addBooleanOption(commandLineOptions, configFileOption, configFileKey,
                       Messages.get("The path of the configuration file for the daemon."), true);

    addBooleanOption(commandLineOptions, protocolOption, protocolKey,
                       Messages.get("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL."), true);

    addBooleanOption(commandLineOptions, logFileOption, logFileKey,
                       Messages.get("The path of the logfile."), true);

    addBooleanOption(commandLineOptions, logFormatOption, logFormatKey,
                       Messages.get("The log rotation scheme: 0 (none), 1 (daily), 2 (weekly) or 3 (monthly). The default is 2."), true);

    addBooleanOption(commandLineOptions, verbosityOption, verbosityKey,
                       Messages.get("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1."), true);

    addOptionWithDefault(commandLineOptions, testOption, "",
                       Messages.get("The database to test the connection with. If this property is not specified, the default database is used."),
                       "Database");

    addOption(commandLineOptions, nodeIdOption, nodeIdKey,
                       Messages.get("Displays the NodeId of this machine."));

    addOption(commandLineOptions, buildOption, buildKey,
                       Messages.get("Displays the build number of this JDBC driver."));

    addOption(commandLineOptions, licenseOption, licenseKey,
                       Messages.get("Installs the license on this machine. This option will prompt you for the type of license and other details."));

    addOption(commandLineOptions, versionOption, null,
                       Messages.get("Displays the version of the driver."));

    return commandLineOptions;
  }

  /**
   * Parses the raw arguments against a freshly built option set; startServer then reads the result
   * through hasOption and getOptionValue.
   */
  public static ParsedArguments parseArguments(String[] args) throws Exception {
    OptionSet commandLineOptions = buildOptions();
    ArgumentParser p = new ArgumentParser();
    return p.parse(commandLineOptions, args);
  }

  /**
   * Accepts rotation values 0 to 3 unchanged; any other value becomes 1, e.g. 7 gives 1 rather
   * than the default 2.
   */
  private static int clampLogLevel(int value) {
    switch (value) {
      case 0: return 0;
      case 1: return 1;
      case 2: return 2;
      case 3: return 3;
      default: return 1;
    }
  }

  /**
   * Returns the value of the first key equal to the target when letter case is ignored, or null
   * for a null or empty table or when no key matches.
   */
  private static String findValueIgnoringCase(Hashtable<String, String> properties, String targetKey) {
    if (properties == null || properties.size() <= 0) {
      return null;
    }
    for (String propertyKey : properties.keySet()) {
      if (PlatformUtil.equalsIgnoreCase(propertyKey, targetKey)) {
        return properties.get(propertyKey);
      }
    }
    return null;
  }
}
