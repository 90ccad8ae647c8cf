package SeldaLor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.net.ssl.SSLContext;

/**
 * One TDS client connection: PRELOGIN (with TLS when the client asks for it and the server has a
 * certificate; for the login only when the client wants no more), LOGIN7 with the same users,
 * grants and databases as the MySQL session, then SQL batches. A batch runs through the server's
 * command handler like a MySQL COM_QUERY; what the handler answers is sent as TDS tokens.
 */
final class TdsSession extends Session {
  private final RemotingServer server;
  private final TdsChannel tds;
  private final TdsResultWriter results;
  private int version = TdsProtocol.TDS_7_4;
  private volatile ErrorInfo refusal;

  TdsSession(RemotingServer server, Socket socket, int connectionId) throws IOException {
    this(server, new TdsChannel(socket, connectionId), connectionId);
  }

  private TdsSession(RemotingServer server, TdsChannel tds, int connectionId) {
    this(server, tds, new TdsResultWriter(tds), connectionId);
  }

  private TdsSession(RemotingServer server, TdsChannel tds, TdsResultWriter results, int connectionId) {
    // The result writer consumes the packet channel, so what the handler writes becomes TDS
    // tokens.
    super(server, new PacketChannel(results), connectionId);
    this.server = server;
    this.tds = tds;
    this.results = results;
  }

  @Override
  public void run() {
    try {
      // The session timeout lasts until the login ends; after that the client timeout applies.
      tds.setTimeout(server.getSessionTimeout());
      if (login()) {
        tds.setTimeout(server.getClientTimeout());
        // serve always returns true; the loop ends when read throws, for example once the client
        // closes.
        while (serve(tds.read())) {
          // next request
        }
      }
    } catch (Exception e) {
      logEnd(e);
    } finally {
      close();
    }
  }

  /** Lets the client log in only to tell it why it is turned away; runs on a thread of its own. */
  @Override
  void refuse(ErrorInfo info) {
    // Set before the thread starts, so login sees it.
    refusal = info;
    Thread thread = new Thread(this, "refused client " + getConnectionId());
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  void close() {
    tds.close();
    super.close();
  }

  /** The TDS login password, de-obfuscated, is compared as it is. */
  @Override
  boolean passwordMatches(UserAccount account, byte[] scramble, byte[] auth) {
    // Both sides are the UTF-8 bytes of the plain password.
    return MessageDigest.isEqual(account.getPassword().getBytes(StandardCharsets.UTF_8), auth);
  }

  /** PRELOGIN, TLS and LOGIN7. Returns false, after sending the error, when the client is refused. */
  private boolean login() throws IOException {
    byte[] message = tds.read();
    // Without PRELOGIN the login goes without TLS.
    int encryption = TdsProtocol.ENCRYPT_NOT_SUP;
    if (tds.getType() == TdsProtocol.PACKET_PRELOGIN) {
      SSLContext context = server.getSslContext();
      int asked = preloginOption(message, TdsProtocol.PRELOGIN_ENCRYPTION);
      // With a certificate, ON or REQ gives full TLS, and OFF gives TLS for the login only.
      // Without one, the answer is NOT_SUP.
      if (context != null && (asked == TdsProtocol.ENCRYPT_ON || asked == TdsProtocol.ENCRYPT_REQ)) {
        encryption = TdsProtocol.ENCRYPT_ON;
      } else if (context != null && asked == TdsProtocol.ENCRYPT_OFF) {
        encryption = TdsProtocol.ENCRYPT_OFF;
      }
      // The PRELOGIN answer goes out in clear, before the handshake starts.
      tds.begin(TdsProtocol.PACKET_RESULT);
      tds.write(preloginAnswer(encryption));
      tds.end();
      if (context == null && (asked == TdsProtocol.ENCRYPT_ON || asked == TdsProtocol.ENCRYPT_REQ)) {
        server.getLog().log(1, getConnectionId(), "The client asked for TLS, but the server has no certificate.");
      }
      if (encryption != TdsProtocol.ENCRYPT_NOT_SUP) {
        tds.startTls(context);
      }
      // When TLS was agreed, LOGIN7 is read through it.
      message = tds.read();
    }
    // TLS covers only LOGIN7 here; it is left after reading it and before answering, so the answer
    // goes out in clear.
    if (encryption == TdsProtocol.ENCRYPT_OFF) {
      tds.stopTls();
    }
    tds.begin(TdsProtocol.PACKET_RESULT);
    // All the fixed fields read below lie within the first 86 bytes.
    if (tds.getType() != TdsProtocol.PACKET_LOGIN7 || message.length < 86) {
      return deny(ErrorInfo.HANDSHAKE_ERROR.of("The client must log in with a TDS 7 LOGIN7 request."));
    }
    // LOGIN7 is little-endian: version at 4, packet size at 8, OptionFlags2 at 25, user at 40,
    // password at 44, database at 68.
    ByteBuffer login = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    int asked = login.getInt(4);
    // A client asking above 7.4 gets 7.4; older ones keep their own version.
    version = TdsProtocol.atLeast(asked, TdsProtocol.TDS_7_4) ? TdsProtocol.TDS_7_4 : asked;
    // Set before any deny, so error tokens use the client's version.
    results.setup(getState(), server.getName(), version);
    if (!TdsProtocol.atLeast(version, TdsProtocol.TDS_7_0)) {
      return deny(ErrorInfo.HANDSHAKE_ERROR.of(Messages.format("The TDS version 0x{0} is not supported.", Integer.toHexString(asked))));
    }
    // A refused client still gets past PRELOGIN and the version check, so it can read the error.
    if (refusal != null) {
      return deny(refusal);
    }
    String user = loginText(login, 40, false);
    String database = loginText(login, 68, false);
    if ((message[25] & TdsProtocol.LOGIN_INTEGRATED_SECURITY) != 0 && user.isEmpty()) {
      return deny(ErrorInfo.LOGIN_DENIED.of("Integrated authentication is not supported; log in with a user name and password."));
    }
    String host = tds.getSocket().getInetAddress().getHostAddress();
    byte[] password = loginText(login, 44, true).getBytes(StandardCharsets.UTF_8);
    ErrorInfo refused = authorize(user, host, password, null, database);
    if (refused != null) {
      return deny(refused);
    }
    int packetSize = login.getInt(8);
    // 0 gives 4096; other sizes are clamped: 100 becomes 512, 8000 stays 8000.
    packetSize = packetSize == 0 ? TdsProtocol.DEFAULT_PACKET_SIZE
        : Math.max(TdsProtocol.MIN_PACKET_SIZE, Math.min(TdsProtocol.MAX_PACKET_SIZE, packetSize));
    server.getLog().log(2, getConnectionId(), Messages.format("User '{0}'@'{1}' logged in{2}.", user, host,
        getState().currentDatabase == null ? "" : " to database " + getState().currentDatabase.getName()));

    String current = getState().currentDatabase.getName();
    tds.write(TdsResultWriter.envChange(TdsProtocol.ENV_DATABASE, current, "").toByteArray());
    results.setDatabase(current);
    if (TdsProtocol.atLeast(version, TdsProtocol.TDS_7_1)) {
      // The new value is the 5 collation bytes; the old one is empty (length 0).
      PacketBuffer collation = new PacketBuffer().int1(TdsProtocol.ENV_COLLATION).int1(TdsProtocol.COLLATION.length).bytes(TdsProtocol.COLLATION).int1(0);
      tds.write(new PacketBuffer().int1(TdsProtocol.TOKEN_ENVCHANGE).int2(collation.size()).bytes(collation.toByteArray()).toByteArray());
    }
    tds.write(loginAck());
    // Announces the new size with the current one as the old value.
    tds.write(TdsResultWriter.envChange(TdsProtocol.ENV_PACKET_SIZE, String.valueOf(packetSize), String.valueOf(tds.getPacketSize())).toByteArray());
    tds.write(results.done(TdsProtocol.DONE_FINAL, 0).toByteArray());
    tds.end();
    // Changed only after end, so the login answer itself goes out in the old size.
    tds.setPacketSize(packetSize);
    return true;
  }

  /** Sends the error as the answer to the login; the session ends. */
  private boolean deny(ErrorInfo info) throws IOException {
    server.getLog().log(0, getConnectionId(), info.getMessage());
    error(info);
    results.finish();
    return false;
  }

  /** The one-byte value of a PRELOGIN option, or ENCRYPT_NOT_SUP when the client did not send it. */
  static int preloginOption(byte[] message, int option) {
    // Entries are 5 bytes: option, big-endian offset from the message start, big-endian length.
    // Scanning stops at the terminator or when fewer than 5 bytes remain.
    for (int i = 0; i + 4 < message.length && (message[i] & 0xFF) != TdsProtocol.PRELOGIN_TERMINATOR; i += 5) {
      int offset = ((message[i + 1] & 0xFF) << 8) | (message[i + 2] & 0xFF);
      int length = ((message[i + 3] & 0xFF) << 8) | (message[i + 4] & 0xFF);
      if ((message[i] & 0xFF) == option && length > 0 && offset < message.length) {
        // The top bit is masked off before the value is compared.
        return message[offset] & 0x7F;
      }
    }
    return TdsProtocol.ENCRYPT_NOT_SUP;
  }

  /** The server's PRELOGIN answer: its version, the encryption agreed on, no instance, no MARS. */
  private byte[] preloginAnswer(int encryption) {
    int[] v = programVersion();
    // Version: major, minor, big-endian build, then two zero sub-build bytes.
    byte[][] values = {
        {(byte) v[0], (byte) v[1], (byte) (v[2] >>> 8), (byte) v[2], 0, 0},
        {(byte) encryption},
        {0},
        {0}};
    int[] options = {TdsProtocol.PRELOGIN_VERSION, TdsProtocol.PRELOGIN_ENCRYPTION, TdsProtocol.PRELOGIN_INSTOPT, TdsProtocol.PRELOGIN_MARS};
    PacketBuffer head = new PacketBuffer();
    PacketBuffer data = new PacketBuffer();
    // Data starts after four 5-byte entries and the terminator, at 21; the values then lie at 21,
    // 27, 28 and 29.
    int offset = options.length * 5 + 1;
    for (int i = 0; i < options.length; i++) {
      head.int1(options[i]).int1((offset + data.size()) >>> 8).int1(offset + data.size()).int1(0).int1(values[i].length);
      data.bytes(values[i]);
    }
    return head.int1(TdsProtocol.PRELOGIN_TERMINATOR).bytes(data.toByteArray()).toByteArray();
  }

  /** A LOGIN7 text field from its offset and length (in characters) at the given place; the password is de-obfuscated. */
  static String loginText(ByteBuffer login, int at, boolean password) {
    int offset = login.getShort(at) & 0xFFFF;
    // The length is in characters, doubled to bytes and clipped to the message's end.
    int length = (login.getShort(at + 2) & 0xFFFF) * 2;
    byte[] b = new byte[Math.max(0, Math.min(length, login.capacity() - offset))];
    for (int i = 0; i < b.length; i++) {
      int x = login.get(offset + i) & 0xFF;
      if (password) {
        // XOR with 0xA5, then swap the halves: 0xB3 gives 0x16, then 0x61.
        x ^= 0xA5;
        x = ((x & 0x0F) << 4) | (x >>> 4);
      }
      b[i] = (byte) x;
    }
    return new String(b, StandardCharsets.UTF_16LE);
  }

  /** LOGINACK: the SQL interface, the TDS version (big-endian here), the server's name and version. */
  private byte[] loginAck() {
    int[] v = programVersion();
    // The version goes big-endian here, while LOGIN7 sends it little-endian.
    PacketBuffer body = new PacketBuffer().int1(TdsProtocol.LOGIN_SQL_INTERFACE)
        .int1(version >>> 24).int1(version >>> 16).int1(version >>> 8).int1(version);
    // An empty or missing name goes out as "Remoting".
    TdsResultWriter.bVarchar(body, PlatformUtil.isNullOrEmpty(server.getName()) ? "Remoting" : server.getName());
    body.int1(v[0]).int1(v[1]).int1(v[2] >>> 8).int1(v[2]);
    return new PacketBuffer().int1(TdsProtocol.TOKEN_LOGINACK).int2(body.size()).bytes(body.toByteArray()).toByteArray();
  }

  /** Major, minor and build of the server's version variable (e.g. 12.0.2000-Name). */
  private int[] programVersion() {
    String text = PlatformUtil.coalesce(server.globalVariables.getValue(VariableStore.VERSION), TdsProtocol.SERVER_VERSION);
    // Splits on non-digits: "12.0.2000-Name" gives 12, 0, 2000. Missing parts stay 0, and an empty
    // leading part reads as 0.
    String[] parts = text.split("[^0-9]+");
    int[] v = new int[3];
    for (int i = 0; i < v.length && i < parts.length; i++) {
      v[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
    }
    return v;
  }

  /** Answers one request; false ends the session. */
  private boolean serve(byte[] message) throws IOException {
    tds.begin(TdsProtocol.PACKET_RESULT);
    switch (tds.getType()) {
      case TdsProtocol.PACKET_SQL_BATCH:
        runBatch(batchText(message));
        break;
      case TdsProtocol.PACKET_ATTENTION:
        // Batches run to their end before the next request is read, so there is nothing left to cancel.
        tds.write(results.done(TdsProtocol.DONE_ATTN, 0).toByteArray());
        tds.end();
        break;
      // Other request types, RPC among them, get an error; the session goes on.
      default:
        server.getLog().log(1, getConnectionId(), "Unsupported TDS request type " + tds.getType() + ".");
        error(ErrorInfo.UNKNOWN_COMMAND.of(Messages.format("The TDS request type {0} is not supported; send SQL batches.", tds.getType())));
        results.finish();
    }
    return true;
  }

  /** The SQL of a batch: UCS-2 text, from TDS 7.2 on after the ALL_HEADERS block. */
  private String batchText(byte[] message) {
    int start = 0;
    if (TdsProtocol.atLeast(version, TdsProtocol.TDS_7_2) && message.length >= 4) {
      // ALL_HEADERS begins with its total length, which counts these 4 bytes; it is clamped to the
      // message.
      start = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
      start = Math.max(0, Math.min(start, message.length));
    }
    return new String(message, start, message.length - start, StandardCharsets.UTF_16LE);
  }

  /** Runs a batch as a MySQL session runs COM_QUERY; the handler's answer goes out as tokens. */
  private void runBatch(String sql) throws IOException {
    try {
      runStatements(new Request(MySqlProtocol.COM_QUERY, sql));
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
    // Sends the last DONE and the packet marked EOM.
    results.finish();
  }
}
