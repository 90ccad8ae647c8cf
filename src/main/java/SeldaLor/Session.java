package SeldaLor;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import javax.net.ssl.SSLContext;

/**
 * One MySQL client connection: the handshake (protocol 10), TLS when the client asks for it,
 * login with mysql_native_password, then the command loop (COM_QUERY, COM_INIT_DB, COM_PING,
 * COM_QUIT, COM_FIELD_LIST). Statements run through the server's command handler.
 */
public class Session implements Runnable, WriterContext {
  static final int SERVER_CAPABILITIES = MySqlProtocol.CLIENT_LONG_PASSWORD | MySqlProtocol.CLIENT_FOUND_ROWS
      | MySqlProtocol.CLIENT_LONG_FLAG | MySqlProtocol.CLIENT_CONNECT_WITH_DB | MySqlProtocol.CLIENT_PROTOCOL_41
      | MySqlProtocol.CLIENT_TRANSACTIONS | MySqlProtocol.CLIENT_SECURE_CONNECTION | MySqlProtocol.CLIENT_MULTI_STATEMENTS
      | MySqlProtocol.CLIENT_MULTI_RESULTS | MySqlProtocol.CLIENT_PLUGIN_AUTH | MySqlProtocol.CLIENT_PLUGIN_AUTH_LENENC_DATA;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final RemotingServer server;
  private final PacketChannel channel;
  private final int connectionId;
  private final SessionState state = new SessionState();
  private int capabilities = MySqlProtocol.CLIENT_PROTOCOL_41;
  private final Charset charset = StandardCharsets.UTF_8;
  private CommandHandler handler;
  private final SessionCatalogs catalogs = new SessionCatalogs(this);
  private volatile int command;
  private volatile String lastUpdateDatabase;

  Session(RemotingServer server, PacketChannel channel, int connectionId) {
    this.server = server;
    this.channel = channel;
    this.connectionId = connectionId;
  }

  public String getConnectionId() {
    return String.valueOf(connectionId);
  }

  public ServerContext getServer() {
    return server;
  }

  public SessionState getState() {
    return state;
  }

  /** The rows read to size the columns of a result whose lengths the source does not give. */
  public int getFetchSize() {
    return server.getFetchSize();
  }

  /** The database of the last INSERT, UPDATE, DELETE or MERGE, where LAST_INSERT_ID() is asked; null before one. */
  public String getPreparedSql() {
    return lastUpdateDatabase;
  }

  void setPreparedSql(String database) {
    this.lastUpdateDatabase = database;
  }

  /** The databases this session has opened. */
  public SessionCatalogs getCatalogs() {
    return catalogs;
  }

  /** The command (MySqlProtocol.COM_*) being answered. */
  public int getCommand() {
    return command;
  }

  public ColumnEventListener getListener() {
    return server.getListener();
  }

  /** Whether the database exists and the logged-in user holds a grant for it. */
  public boolean hasDatabase(String name) {
    Database db = server.databases.getDatabase(name);
    return db != null && state.user != null && db.hasAccess(state.user.getName());
  }

  @Override
  public int getFormat() {
    return capabilities;
  }

  @Override
  public Charset getOptions() {
    return charset;
  }

  @Override
  public PacketChannel getOutput() {
    return channel;
  }

  @Override
  public void run() {
    try {
      channel.setTimeout(server.getSessionTimeout());
      if (login()) {
        channel.setTimeout(server.getClientTimeout());
        while (serve(Request.decode(readCommand(), charset))) {
          channel.flush();
        }
      }
      channel.flush();
    } catch (Exception e) {
      logEnd(e);
    } finally {
      close();
    }
  }

  /** Logs why the session ended: an idle client or a closed connection as information, else the error. */
  void logEnd(Exception e) {
    String why = e instanceof SocketTimeoutException ? "The connection was closed after the client was idle too long."
        : e instanceof EOFException ? "The client closed the connection." : null;
    server.getLog().log(why == null ? 0 : 2, getConnectionId(), why == null ? PlatformUtil.getErrorMessage(e) : why);
  }

  void close() {
    catalogs.close();
    channel.close();
    server.sessionClosed(this);
  }

  private byte[] readCommand() throws IOException {
    channel.resetSequence();
    return channel.read();
  }

  /** Answers one command; false ends the session. */
  boolean serve(Request request) {
    switch (request.getCommand()) {
      case MySqlProtocol.COM_QUIT:
        return false;
      case MySqlProtocol.COM_PING:
        new OkResponse(this, new OkInfo(0), false).writeContent();
        return true;
      case MySqlProtocol.COM_INIT_DB:
        useDatabase(request.getSql());
        return true;
      case MySqlProtocol.COM_QUERY:
        runStatements(request);
        return true;
      case MySqlProtocol.COM_FIELD_LIST:
        // The columns of a table are those of an empty SELECT over it.
        runStatements(new Request(MySqlProtocol.COM_FIELD_LIST, "SELECT * FROM `" + request.getSql().replace("`", "``") + "` LIMIT 0"));
        return true;
      default:
        server.getLog().log(1, getConnectionId(), "Unsupported command " + Request.label(request.getCommand()) + ".");
        error(ErrorInfo.UNKNOWN_COMMAND.of("Unknown command " + Request.label(request.getCommand())));
        return true;
    }
  }

  private void useDatabase(String name) {
    Database db = server.databases.getDatabase(name);
    if (db == null) {
      error(ErrorInfo.UNKNOWN_DATABASE.of(Messages.format("Unknown database '{0}'", name)));
    } else if (!db.hasAccess(state.user.getName())) {
      error(ErrorInfo.ACCESS_DENIED.of(Messages.format("Access denied for user '{0}'@'{1}' to database '{2}'", state.user.getName(), state.user.getHost(), name)));
    } else {
      state.currentDatabase = db;
      new OkResponse(this, new OkInfo(0), false).writeContent();
    }
  }

  void runStatements(Request request) {
    try {
      if (handler == null) {
        handler = server.createHandler(this);
      }
      command = request.getCommand();
      DatabaseNameResolver.bind(this);
      handler.execute(request).writeContent();
    } catch (Exception e) {
      server.getLog().log(0, getConnectionId(), PlatformUtil.getErrorMessage(e));
      error(ErrorInfo.GENERAL_ERROR.of(PlatformUtil.getErrorMessage(e)));
    } finally {
      DatabaseNameResolver.bind(null);
    }
  }

  /** Turns the client away with the error, when the server has no room for it. */
  void refuse(ErrorInfo info) throws IOException {
    channel.resetSequence();
    error(info);
    channel.flush();
    channel.close();
  }

  void error(ErrorInfo info) {
    new BinaryContentWriter(this, info).writeContent();
  }

  /**
   * The handshake and login. Returns false, after sending the error, when the client is refused.
   */
  private boolean login() throws IOException {
    byte[] scramble = new byte[20];
    for (int i = 0; i < scramble.length; i++) {
      // Printable bytes other than '$', as MySQL servers send.
      byte b;
      do {
        b = (byte) (33 + RANDOM.nextInt(94));
      } while (b == '$');
      scramble[i] = b;
    }
    int offered = SERVER_CAPABILITIES | (server.getSslContext() != null ? MySqlProtocol.CLIENT_SSL : 0);
    channel.resetSequence();
    channel.write(new PacketBuffer().int1(10)
        .nulString(PlatformUtil.coalesce(server.globalVariables.getValue(VariableStore.VERSION), ""), charset)
        .int4(connectionId)
        .bytes(java.util.Arrays.copyOf(scramble, 8)).int1(0)
        .int2(offered).int1(MySqlProtocol.UTF8MB4_GENERAL_CI).int2(MySqlProtocol.SERVER_STATUS_AUTOCOMMIT)
        .int2(offered >>> 16).int1(scramble.length + 1)
        .bytes(new byte[10])
        .bytes(java.util.Arrays.copyOfRange(scramble, 8, 20)).int1(0)
        .nulString(MySqlProtocol.NATIVE_PASSWORD, charset));
    channel.flush();

    byte[] packet = channel.read();
    PacketReader r = new PacketReader(packet);
    int clientCaps = packet.length >= 4 ? (int) r.int4() : 0;
    if ((clientCaps & MySqlProtocol.CLIENT_PROTOCOL_41) == 0) {
      error(ErrorInfo.HANDSHAKE_ERROR.of("The client must use protocol 4.1."));
      return false;
    }
    if ((clientCaps & MySqlProtocol.CLIENT_SSL) != 0) {
      SSLContext tls = server.getSslContext();
      if (tls == null) {
        error(ErrorInfo.HANDSHAKE_ERROR.of("TLS is not available: the server has no certificate."));
        return false;
      }
      channel.startTls(tls);
      packet = channel.read();
      r = new PacketReader(packet);
      clientCaps = (int) r.int4();
    }
    capabilities = clientCaps & offered;
    r.int4();
    r.int1();
    r.skip(23);
    String user = r.nulString(charset);
    byte[] auth;
    if ((capabilities & MySqlProtocol.CLIENT_PLUGIN_AUTH_LENENC_DATA) != 0) {
      auth = r.bytes((int) r.lenenc());
    } else if ((capabilities & MySqlProtocol.CLIENT_SECURE_CONNECTION) != 0) {
      auth = r.bytes(r.int1());
    } else {
      auth = r.nulString(charset).getBytes(charset);
    }
    String database = (capabilities & MySqlProtocol.CLIENT_CONNECT_WITH_DB) != 0 && r.hasMore() ? r.nulString(charset) : "";
    String plugin = (capabilities & MySqlProtocol.CLIENT_PLUGIN_AUTH) != 0 && r.hasMore() ? r.nulString(charset) : MySqlProtocol.NATIVE_PASSWORD;
    if (!MySqlProtocol.NATIVE_PASSWORD.equals(plugin)) {
      // Ask a client that started with another method (e.g. caching_sha2_password) to switch.
      channel.write(new PacketBuffer().int1(0xFE).nulString(MySqlProtocol.NATIVE_PASSWORD, charset).bytes(scramble).int1(0));
      channel.flush();
      auth = channel.read();
    }

    String host = channel.getSocket().getInetAddress().getHostAddress();
    ErrorInfo refusal = authorize(user, host, auth, scramble, database);
    if (refusal != null) {
      server.getLog().log(0, getConnectionId(), refusal.getMessage());
      error(refusal);
      return false;
    }
    server.getLog().log(2, getConnectionId(), Messages.format("User '{0}'@'{1}' logged in{2}.", user, host,
        state.currentDatabase == null ? "" : " to database " + state.currentDatabase.getName()));
    new OkResponse(this, new OkInfo(0), false).writeContent();
    channel.flush();
    return true;
  }

  /**
   * The login rules: the user must exist, be enabled and give its password; a database asked for
   * must exist and be granted to the user; a user without any grant is refused. Without a
   * database asked for, the first database granted to the user becomes the current one.
   * Returns the error to send, or null when the user is in.
   */
  ErrorInfo authorize(String user, String host, byte[] auth, byte[] scramble, String database) {
    UserAccount account = server.databases.findUser(user);
    if (account == null || !account.isEnabled() || !passwordMatches(account, scramble, auth)) {
      return ErrorInfo.LOGIN_DENIED.of(Messages.format("Access denied for user '{0}'@'{1}' (using password: {2})", user, host, auth.length > 0 ? "YES" : "NO"));
    }
    state.user = new ClientUser(account.getName(), host);
    if (!PlatformUtil.isNullOrEmpty(database)) {
      Database db = server.databases.getDatabase(database);
      if (db == null) {
        return ErrorInfo.UNKNOWN_DATABASE.of(Messages.format("Unknown database '{0}'", database));
      }
      if (!db.hasAccess(account.getName())) {
        return ErrorInfo.ACCESS_DENIED.of(Messages.format("Access denied for user '{0}'@'{1}' to database '{2}'", user, host, database));
      }
      state.currentDatabase = db;
      return null;
    }
    List<Database> granted = server.databases.databasesFor(account.getName());
    if (granted.isEmpty()) {
      return ErrorInfo.ACCESS_DENIED.of(Messages.format("Access denied for user '{0}'@'{1}': no database is granted to it", user, host));
    }
    state.currentDatabase = granted.get(0);
    return null;
  }

  boolean passwordMatches(UserAccount account, byte[] scramble, byte[] auth) {
    return checkPassword(account.getPassword(), scramble, auth);
  }

  /**
   * mysql_native_password: the client sends SHA1(pw) XOR SHA1(scramble + SHA1(SHA1(pw))); an
   * empty password is sent as an empty answer.
   */
  static boolean checkPassword(String password, byte[] scramble, byte[] answer) {
    if (password.isEmpty()) {
      return answer.length == 0;
    }
    return answer.length == 20 && MessageDigest.isEqual(nativePasswordToken(password, scramble), answer);
  }

  static byte[] nativePasswordToken(String password, byte[] scramble) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      byte[] stage1 = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
      byte[] stage2 = sha1.digest(stage1);
      sha1.update(scramble);
      byte[] mix = sha1.digest(stage2);
      for (int i = 0; i < mix.length; i++) {
        mix[i] ^= stage1[i];
      }
      return mix;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
