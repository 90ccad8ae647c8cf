package SeldaLor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The remoting daemon's server: it holds the users, databases, grants, variables and log that the
 * daemon configures, listens on its port and runs one client session per connection on a pool
 * of threads.
 */
public class RemotingServer extends ServerContext {
  public static final String VERBOSITY = "Verbosity";
  public static final String LOG_FILE = "LogFile";
  public static final String LOG_FORMAT = "LogFormat";
  /** The connection-string property whose value is the data source's connection timeout. */
  public static final String CONNECTION_TIMEOUT = "Timeout";
  public static final int CERT_PFX = 2;
  public static final int CERT_PEM = 6;

  /**
   * Opens connection strings for testConnection: through the program's SharePoint connection
   * and the engine over it.
   */
  public static volatile ConnectionOpener connectionOpener = connectionString -> ColumnFactory.open("", connectionString);
  /** Makes the command handler of a session: the statement executor. */
  public static volatile java.util.function.BiFunction<Session, ServerContext, CommandHandler> handlerFactory = StatementExecutor::new;
  /** The rows read to size result columns whose lengths the source does not give. */
  static final int FETCH_SIZE = 100;

  private final Hashtable<String, Object> settings = new Hashtable<>();
  /**
   * A concurrent set, because the accept thread adds sessions while sessionClosed removes them
   * from other threads.
   */
  private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
  /**
   * Connection ids start at 1 and are used up by refused connections too.
   */
  private final AtomicInteger nextId = new AtomicInteger(1);
  private String name = "";
  private String protocol = RemotingDaemon.mysqlProtocol;
  /**
   * 3306 is MySQL's standard port. A TDS server keeps it unless setPort is called.
   */
  private int port = 3306;
  private int maxConnections = 25;
  private int maxPoolSize = 25;
  /**
   * In seconds: the time allowed for handshake and login.
   */
  private int sessionTimeout = 20;
  /**
   * In seconds (two hours), also published as wait_timeout and interactive_timeout.
   */
  private int clientTimeout = 7200;
  /**
   * volatile because setSslCertificate replaces it while getSslContext reads it without a lock.
   */
  private volatile SSLContext sslContext;
  private ServerSocket listener;
  private ExecutorService pool;
  private Thread acceptThread;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getProtocol() {
    return protocol;
  }

  private boolean isTds() {
    return RemotingDaemon.tdsProtocol.equalsIgnoreCase(protocol);
  }

  /**
   * Sets up the server for its protocol, MYSQL or TDS: the global variables the statements of a
   * client read; the version is one the protocol's clients accept.
   */
  public void applyProtocol() throws InfoException {
    // Only MYSQL and TDS are accepted, in any case.
    if (!RemotingDaemon.mysqlProtocol.equalsIgnoreCase(protocol) && !isTds()) {
      throw Messages.exception("RemotingException", "The protocol {0} is not available; use {1} or {2}.", protocol, RemotingDaemon.mysqlProtocol, RemotingDaemon.tdsProtocol);
    }
    // For example, the name "My Server" gives 5.7.0-My-Server on MYSQL, and an empty name gives
    // 5.7.0-Remoting.
    globalVariables.setValue(VariableStore.VERSION, (isTds() ? TdsProtocol.SERVER_VERSION : "5.7.0") + "-" + (PlatformUtil.isNullOrEmpty(name) ? "Remoting" : name.replace(' ', '-')));
    globalVariables.setValue(VariableStore.VERSION_COMMENT, name + " remoting server");
    for (String cs : new String[]{VariableStore.CHARACTER_SET_CLIENT, VariableStore.CHARACTER_SET_RESULTS, VariableStore.CHARACTER_SET_CONNECTION, "character_set_server", "character_set_database"}) {
      globalVariables.setValue(cs, "utf8mb4");
    }
    globalVariables.setValue("collation_connection", "utf8mb4_general_ci");
    globalVariables.setValue("collation_server", "utf8mb4_general_ci");
    globalVariables.setValue("autocommit", "1");
    // 16777216 bytes is 16 MiB.
    globalVariables.setValue("max_allowed_packet", "16777216");
    globalVariables.setValue("sql_mode", "");
    globalVariables.setValue("lower_case_table_names", "1");
    globalVariables.setValue("time_zone", "SYSTEM");
    globalVariables.setValue("system_time_zone", java.util.TimeZone.getDefault().getID());
    globalVariables.setValue("transaction_isolation", "READ-COMMITTED");
    globalVariables.setValue("tx_isolation", "READ-COMMITTED");
    // Takes clientTimeout as it is now. A later setClientTimeout updates wait_timeout only, not
    // interactive_timeout.
    globalVariables.setValue("wait_timeout", String.valueOf(clientTimeout));
    globalVariables.setValue("interactive_timeout", String.valueOf(clientTimeout));
    globalVariables.setValue("auto_increment_increment", "1");
    // Copies every global into the session scope and overwrites session values of the same name.
    sessionVariables.getValues().putAll(globalVariables.getValues());
  }

  /**
   * VERBOSITY, LOG_FILE, LOG_FORMAT and CONNECTION_TIMEOUT are the server's own settings; any
   * other name is a server variable ([mysql_vars]) and set in the global and session scopes.
   */
  public void setVariable(String name, Object value) {
    // These four never reach the variable scopes; a null value removes the setting.
    if (VERBOSITY.equals(name) || LOG_FILE.equals(name) || LOG_FORMAT.equals(name) || CONNECTION_TIMEOUT.equals(name)) {
      if (value == null) {
        settings.remove(name);
      } else {
        settings.put(name, value);
      }
      return;
    }
    // A null value is passed on as null to both scopes.
    String text = value == null ? null : value.toString();
    globalVariables.setValue(name, text);
    sessionVariables.setValue(name, text);
  }

  /**
   * Finds only the four server settings, never server variables.
   */
  public Object getVariable(String name) {
    return settings.get(name);
  }

  /** Applies the verbosity, log file and rotation scheme set as variables. */
  public void initLogging() {
    Object verbosity = settings.get(VERBOSITY);
    Object format = settings.get(LOG_FORMAT);
    // Defaults are verbosity 1, no log file and format 0. A setting that is not a number throws
    // NumberFormatException.
    log.configure(verbosity == null ? 1 : Integer.parseInt(verbosity.toString()),
        (String) settings.get(LOG_FILE), format == null ? 0 : Integer.parseInt(format.toString()));
  }

  public void logInfo(String message) {
    log.log(2, null, message);
  }

  public void logError(String message) {
    log.log(0, null, message);
  }

  /**
   * The certificate offered to clients that ask for TLS: a PFX (PKCS#12) file with its password,
   * or a PEM file holding the certificate chain and an unencrypted private key. A subject picks
   * the PFX entry whose certificate subject contains it ("*" or empty: the first key entry).
   */
  public void setSslCertificate(int type, String path, String password, String subject) throws Exception {
    // No password becomes an empty array, used for the file, the key entry and the key manager
    // alike.
    char[] pwd = password == null ? new char[0] : password.toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with nulls creates the empty key store that setKeyEntry needs.
    store.load(null, null);
    if (type == CERT_PFX) {
      KeyStore pfx = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(path)) {
        pfx.load(in, pwd);
      }
      String alias = null;
      // Stops at the first matching key entry; entries without a key are skipped even if their
      // subject matches.
      for (Enumeration<String> e = pfx.aliases(); e.hasMoreElements() && alias == null;) {
        String a = e.nextElement();
        Certificate cert = pfx.getCertificate(a);
        // The match ignores case and looks at part of the name. For example, "server" matches
        // CN=Server1,O=Org.
        boolean matches = PlatformUtil.isNullOrEmpty(subject) || "*".equals(subject)
            || (cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().getName().toLowerCase().contains(subject.toLowerCase()));
        if (pfx.isKeyEntry(a) && matches) {
          alias = a;
        }
      }
      if (alias == null) {
        throw Messages.exception("SSL", "The certificate file '{0}' has no private key entry for subject '{1}'.", path, subject);
      }
      // Re-stored under the alias server with pwd, the same password kmf.init gets below.
      store.setKeyEntry("server", pfx.getKey(alias, pwd), pwd, pfx.getCertificateChain(alias));
    } else if (type == CERT_PEM) {
      // US-ASCII is enough, since PEM is Base64 text between ASCII armour lines.
      String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
      Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509")
          .generateCertificates(new ByteArrayInputStream(pemBlocks(pem, "CERTIFICATE").getBytes(StandardCharsets.US_ASCII)));
      // The unencrypted PEM key is protected in the store with pwd, the same password kmf.init
      // uses.
      store.setKeyEntry("server", pemPrivateKey(pem, path), pwd, chain.toArray(new Certificate[0]));
    } else {
      throw Messages.exception("SSL", "Unknown certificate type {0}.", type);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, pwd);
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and null randomness select the platform defaults.
    context.init(kmf.getKeyManagers(), null, null);
    // Assigned last, so a failure above leaves the previous context in use.
    this.sslContext = context;
  }

  private static String pemBlocks(String pem, String label) {
    StringBuilder sb = new StringBuilder();
    // DOTALL with the reluctant .*? matches each block on its own across lines, so every block
    // with the label is kept.
    Matcher m = Pattern.compile("-----BEGIN " + label + "-----.*?-----END " + label + "-----", Pattern.DOTALL).matcher(pem);
    while (m.find()) {
      sb.append(m.group()).append('\n');
    }
    return sb.toString();
  }

  private static byte[] pemBody(String pem, String label) {
    Matcher m = Pattern.compile("-----BEGIN " + label + "-----(.*?)-----END " + label + "-----", Pattern.DOTALL).matcher(pem);
    // Only the first block with the label is used, and null means there is none. The MIME decoder
    // skips the line breaks inside it.
    return m.find() ? Base64.getMimeDecoder().decode(m.group(1)) : null;
  }

  private static PrivateKey pemPrivateKey(String pem, String path) throws Exception {
    // The PRIVATE KEY label does not match RSA PRIVATE KEY armour, so PKCS#1 keys reach the branch
    // below.
    byte[] pkcs8 = pemBody(pem, "PRIVATE KEY");
    if (pkcs8 == null) {
      byte[] pkcs1 = pemBody(pem, "RSA PRIVATE KEY");
      if (pkcs1 == null) {
        throw Messages.exception("SSL", "The PEM file '{0}' has no unencrypted private key.", path);
      }
      // PKCS#1 RSA key wrapped as PKCS#8: SEQUENCE { 0, { rsaEncryption, NULL }, OCTET STRING key }.
      byte[] algorithm = {0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};
      // der writes tag, length, content; 0x04 is OCTET STRING and 0x30 is SEQUENCE.
      byte[] octets = der(0x04, pkcs1);
      byte[] body = new byte[algorithm.length + octets.length];
      System.arraycopy(algorithm, 0, body, 0, algorithm.length);
      System.arraycopy(octets, 0, body, algorithm.length, octets.length);
      pkcs8 = der(0x30, body);
    }
    // Each key type is tried in turn; the first that parses the key wins and the failures before
    // it are dropped.
    for (String alg : new String[]{"RSA", "EC", "Ed25519"}) {
      try {
        return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
      } catch (Exception e) {
        // try the next key type
      }
    }
    throw Messages.exception("SSL", "The private key in '{0}' is neither RSA, EC nor Ed25519.", path);
  }

  private static byte[] der(int tag, byte[] content) {
    int n = content.length;
    // Short form below 128, else 0x81 to 0x83 followed by one to three big-endian length bytes.
    // For example, 300 encodes as 82 01 2C.
    byte[] len = n < 0x80 ? new byte[]{(byte) n}
        : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n}
        : n < 0x10000 ? new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n}
        : new byte[]{(byte) 0x83, (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    byte[] out = new byte[1 + len.length + n];
    out[0] = (byte) tag;
    System.arraycopy(len, 0, out, 1, len.length);
    System.arraycopy(content, 0, out, 1 + len.length, n);
    return out;
  }

  SSLContext getSslContext() {
    return sslContext;
  }

  public void addUser(String user, String password) {
    databases.addUser(user, password);
  }

  public void enableUser(String user) throws InfoException {
    databases.enableUser(user);
  }

  public void addDatabase(String database, String connectionString) {
    // Reads VERSION now, so applyProtocol must run first for the database to see the protocol's
    // version.
    databases.addDatabase(database, connectionString, globalVariables.getValue(VariableStore.VERSION));
  }

  /** Lets the user use the database; an empty name on either side stands for all. */
  public void grantAccess(String database, String user) {
    databases.grant(database, user);
  }

  /** Opens the connection string through the data source and closes it again. */
  public void testConnection(String connectionString) throws Exception {
    // Read once, so a concurrent change to the static field can't make it null between the check
    // and the use.
    ConnectionOpener opener = connectionOpener;
    if (opener == null) {
      throw Messages.exception("RemotingException", "The connection can't be tested: no data source is available in this build.");
    }
    // Closed right after opening, so only opening is tested; the logged string is masked.
    try (AutoCloseable connection = opener.open(connectionString)) {
      log.log(3, null, "Opened " + PlatformUtil.maskConnectionString(connectionString) + ".");
    }
  }

  int getFetchSize() {
    return FETCH_SIZE;
  }

  CommandHandler createHandler(Session session) throws InfoException {
    // Read once, for the same reason as in testConnection.
    java.util.function.BiFunction<Session, ServerContext, CommandHandler> factory = handlerFactory;
    if (factory == null) {
      throw Messages.exception("RemotingException", "Statements can't run: no SQL engine is available in this build.");
    }
    return factory.apply(session, this);
  }

  /** The port to listen on; 0 picks a free one, which getPort reports after start. */
  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    // After start this is the bound port, which differs from the one set when that was 0.
    return listener != null ? listener.getLocalPort() : port;
  }

  public void setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
  }

  public void setMaxPoolSize(int maxPoolSize) {
    this.maxPoolSize = maxPoolSize;
  }

  /** Seconds a client has to complete the handshake and login. */
  public void setSessionTimeout(int seconds) {
    this.sessionTimeout = seconds;
  }

  int getSessionTimeout() {
    return sessionTimeout;
  }

  /** Seconds a logged-in client may stay idle before its connection is closed. */
  public void setClientTimeout(int seconds) {
    this.clientTimeout = seconds;
    // Updates both scopes at once; interactive_timeout keeps the value applyProtocol set.
    globalVariables.setValue("wait_timeout", String.valueOf(seconds));
    sessionVariables.setValue("wait_timeout", String.valueOf(seconds));
  }

  int getClientTimeout() {
    return clientTimeout;
  }

  /** Opens the port and accepts clients on a thread of its own until stop. */
  public synchronized void start() throws IOException {
    // A second start without stop fails; stop clears listener, so the server can then start again.
    if (listener != null) {
      throw new IOException("The server is already running on port " + listener.getLocalPort() + ".");
    }
    // Binds here, so a port in use fails start with IOException before any thread runs.
    listener = new ServerSocket(port);
    // At least one thread, even when maxPoolSize is 0 or negative. Sessions beyond the pool size
    // wait in the executor's queue.
    pool = Executors.newFixedThreadPool(Math.max(1, maxPoolSize));
    // The loop gets this socket rather than the field, which stop sets to null.
    ServerSocket socket = listener;
    acceptThread = new Thread(() -> acceptLoop(socket), name + " listener");
    acceptThread.start();
  }

  private void acceptLoop(ServerSocket socket) {
    // Ends once stop closes the socket: accept then throws and isClosed is true.
    while (!socket.isClosed()) {
      Socket client;
      try {
        client = socket.accept();
      } catch (IOException e) {
        // A failure after close is the normal end, so it is not logged.
        if (!socket.isClosed()) {
          logError("Accepting a connection failed: " + e.getMessage());
        }
        continue;
      }
      try {
        client.setTcpNoDelay(true);
        Session session = isTds() ? new TdsSession(this, client, nextId.getAndIncrement())
            : new Session(this, new PacketChannel(client), nextId.getAndIncrement());
        // The session is built first so the refusal can be sent with its connection id.
        if (sessions.size() >= maxConnections) {
          log.log(1, session.getConnectionId(), "Refused: " + maxConnections + " connections are open.");
          // A refused session never enters sessions or the pool.
          session.refuse(ErrorInfo.TOO_MANY_CONNECTIONS);
          continue;
        }
        // Added before execute, so a session that ends at once is removed and not left behind.
        sessions.add(session);
        log.log(3, session.getConnectionId(), "Connection from " + client.getRemoteSocketAddress() + ".");
        pool.execute(session);
      } catch (Exception e) {
        logError("A connection could not be started: " + e.getMessage());
        try {
          // Closes the socket on any failure to start, including an execute that is rejected after
          // stop.
          client.close();
        } catch (IOException closeError) {
          // nothing more to do
        }
      }
    }
  }

  void sessionClosed(Session session) {
    // Frees a place under maxConnections.
    sessions.remove(session);
  }

  public int getSessionCount() {
    return sessions.size();
  }

  /** The open sessions. */
  public Session[] getSessions() {
    // A snapshot: sessions that open or close later do not change it.
    return sessions.toArray(new Session[0]);
  }

  /** Closes the port and every open session. */
  public synchronized void stop() throws IOException {
    ServerSocket socket = listener;
    // Cleared first, so getPort and a later start see the server as stopped.
    listener = null;
    if (socket != null) {
      socket.close();
    }
    // Iterates a copy, since closing a session may remove it from the set.
    for (Session s : sessions.toArray(new Session[0])) {
      s.close();
    }
    if (pool != null) {
      // shutdownNow interrupts running sessions and drops those still queued.
      pool.shutdownNow();
      pool = null;
    }
  }
}
