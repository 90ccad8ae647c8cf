package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A client connection as MySQL packets: each packet is a 3-byte length, a sequence number and the
 * payload; payloads of 16 MiB - 1 or more are split. Written packets are kept in memory and sent
 * by flush, so writing never fails half way through a response.
 */
final class PacketChannel {
  /**
   * A packet of exactly this length means another part follows.
   */
  private static final int MAX_PAYLOAD = 0xFFFFFF;
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private int sequence;
  /**
   * When set, payloads go to the sink and the socket fields stay null.
   */
  private java.util.function.Consumer<byte[]> sink;

  PacketChannel(Socket socket) throws IOException {
    attach(socket);
  }

  /** A channel that hands each payload written to a sink, e.g. a TDS session's token writer, instead of a socket. */
  PacketChannel(java.util.function.Consumer<byte[]> sink) {
    this.sink = sink;
  }

  private void attach(Socket s) throws IOException {
    this.socket = s;
    this.in = s.getInputStream();
    this.out = s.getOutputStream();
  }

  Socket getSocket() {
    return socket;
  }

  void setTimeout(int seconds) throws SocketException {
    // A negative value counts as 0, which makes reads wait without limit.
    socket.setSoTimeout(Math.max(0, seconds) * 1000);
  }

  /** Starts a new exchange: the next packet read or written carries sequence number 0. */
  void resetSequence() {
    sequence = 0;
  }

  /** One whole payload (split packets joined); the sequence continues after the last part. */
  byte[] read() throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    int length;
    do {
      byte[] header = readFully(4);
      // The length is little-endian: 00 01 00 is 256.
      length = (header[0] & 0xFF) | ((header[1] & 0xFF) << 8) | ((header[2] & 0xFF) << 16);
      // The header byte is signed, so 0xFF reads as -1; adding 1 and masking gives 0.
      sequence = (header[3] + 1) & 0xFF;
      payload.write(readFully(length));
    } while (length == MAX_PAYLOAD);
    return payload.toByteArray();
  }

  private byte[] readFully(int n) throws IOException {
    byte[] b = new byte[n];
    int off = 0;
    while (off < n) {
      int r = in.read(b, off, n - off);
      // A close in the middle of a packet ends the read with this exception.
      if (r < 0) {
        throw new EOFException("The client closed the connection.");
      }
      off += r;
    }
    return b;
  }

  /** Queues one payload as one packet (or several, when it is 16 MiB or larger). */
  void write(byte[] b, int off, int len) {
    if (sink != null) {
      // The sink gets its own copy of the range and no packet header; the sequence is not
      // advanced.
      sink.accept(java.util.Arrays.copyOfRange(b, off, off + len));
      return;
    }
    // A do-while, so an empty payload is still queued as one packet of length 0.
    do {
      int part = Math.min(len, MAX_PAYLOAD);
      pending.write(part & 0xFF);
      pending.write((part >>> 8) & 0xFF);
      pending.write((part >>> 16) & 0xFF);
      pending.write(sequence);
      // Wraps after 255 to 0, as the one-byte field requires.
      sequence = (sequence + 1) & 0xFF;
      pending.write(b, off, part);
      off += part;
      len -= part;
      // Without the empty packet, read would wait for a part that never comes.
      if (part == MAX_PAYLOAD && len == 0) {
        // A payload that fills whole packets ends with an empty one.
        pending.write(0); pending.write(0); pending.write(0); pending.write(sequence);
        sequence = (sequence + 1) & 0xFF;
      }
    } while (len > 0);
  }

  void write(PacketBuffer payload) {
    write(payload.toByteArray(), 0, payload.size());
  }

  void flush() throws IOException {
    if (sink != null) {
      return;
    }
    // Nothing reaches the socket before this call.
    pending.writeTo(out);
    pending.reset();
    out.flush();
  }

  /** Switches to TLS as the server side, after the client's SSL request. */
  void startTls(SSLContext context) throws IOException {
    // Queued plain packets must go out before the handshake starts.
    flush();
    // The last argument closes the plain socket together with the TLS one.
    SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
    tls.setUseClientMode(false);
    tls.startHandshake();
    // Later reads and writes go through the TLS streams.
    attach(tls);
  }

  void close() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      // already closed
    }
  }
}
