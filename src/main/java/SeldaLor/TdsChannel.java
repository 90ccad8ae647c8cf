package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A client connection as TDS packets: an 8-byte header (type, status, big-endian length, SPID,
 * packet id, window) and the payload; a message ends with the packet whose status has EOM.
 * Answers are collected by write and sent in packets of the negotiated size as they fill; end
 * sends the last one. TLS runs inside PRELOGIN packets while its handshake lasts and directly on
 * the connection after it.
 */
final class TdsChannel {
  private final Socket socket;
  private final int spid;
  private InputStream in;
  private OutputStream out;
  private SSLSocket tls;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  /**
   * Answers use this size until the login's negotiated size is set, after the login answer has
   * gone out.
   */
  private int packetSize = TdsProtocol.DEFAULT_PACKET_SIZE;
  /**
   * Shared by answers and the PRELOGIN-framed TLS flights; it wraps from 255 to 0.
   */
  private int packetId;
  private int responseType = TdsProtocol.PACKET_RESULT;
  private int lastType;

  TdsChannel(Socket socket, int spid) throws IOException {
    this.socket = socket;
    this.spid = spid;
    this.in = socket.getInputStream();
    this.out = socket.getOutputStream();
  }

  Socket getSocket() {
    return socket;
  }

  void setTimeout(int seconds) throws SocketException {
    // Negative seconds become 0, which means no timeout; 30 seconds gives 30000 ms.
    socket.setSoTimeout(Math.max(0, seconds) * 1000);
  }

  int getPacketSize() {
    return packetSize;
  }

  void setPacketSize(int size) {
    this.packetSize = size;
  }

  /** The type of the message read last. */
  int getType() {
    return lastType;
  }

  /** One whole message: the payloads of its packets up to the one marked EOM. */
  byte[] read() throws IOException {
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    int status;
    do {
      byte[] header = readFully(in, TdsProtocol.HEADER_LENGTH);
      // Each packet overwrites the type, so getType reports the type of the message's last packet.
      lastType = header[0] & 0xFF;
      status = header[1] & 0xFF;
      // The length is big-endian and counts the 8-byte header: bytes 0x00 0x20 give 32, of which
      // 24 are payload.
      int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
      // A shorter length would ask readFully for a negative payload size.
      if (length < TdsProtocol.HEADER_LENGTH) {
        throw new IOException("A TDS packet of length " + length + " is too short.");
      }
      message.write(readFully(in, length - TdsProtocol.HEADER_LENGTH));
    } while ((status & TdsProtocol.STATUS_EOM) == 0);
    return message.toByteArray();
  }

  private static byte[] readFully(InputStream from, int n) throws IOException {
    byte[] b = new byte[n];
    int off = 0;
    while (off < n) {
      int r = from.read(b, off, n - off);
      // Partial reads are repeated; an end of stream inside a header or payload is an error.
      if (r < 0) {
        throw new EOFException("The client closed the connection.");
      }
      off += r;
    }
    return b;
  }

  /** Starts an answer of the given packet type. */
  void begin(int type) {
    responseType = type;
    // The packets of each answer are numbered from 1.
    packetId = 1;
    pending.reset();
  }

  /** Adds to the answer; the packets it fills are sent at once. */
  void write(byte[] b) throws IOException {
    pending.write(b, 0, b.length);
    int room = packetSize - TdsProtocol.HEADER_LENGTH;
    // Only full packets are sent, and only while more than one packet's room is pending, so end
    // always has something left to send with EOM. With size 4096 the room is 4088: of 9000 pending
    // bytes, two packets go out and 824 stay.
    if (pending.size() > room) {
      byte[] all = pending.toByteArray();
      int off = 0;
      while (all.length - off > room) {
        sendPacket(out, responseType, 0, all, off, room);
        off += room;
      }
      pending.reset();
      pending.write(all, off, all.length - off);
      out.flush();
    }
  }

  /** Sends the rest of the answer as its last packet. */
  void end() throws IOException {
    // With nothing pending this sends a header-only packet carrying EOM.
    byte[] rest = pending.toByteArray();
    pending.reset();
    sendPacket(out, responseType, TdsProtocol.STATUS_EOM, rest, 0, rest.length);
    out.flush();
  }

  private void sendPacket(OutputStream to, int type, int status, byte[] b, int off, int len) throws IOException {
    int length = len + TdsProtocol.HEADER_LENGTH;
    // Header: type, status, big-endian total length, big-endian SPID, packet id, window 0. The
    // byte casts keep the low 8 bits.
    to.write(new byte[]{(byte) type, (byte) status, (byte) (length >>> 8), (byte) length,
        (byte) (spid >>> 8), (byte) spid, (byte) packetId, 0});
    to.write(b, off, len);
    packetId = (packetId + 1) & 0xFF;
  }

  /**
   * Runs the server side of the TLS handshake, its records carried in PRELOGIN packets, and then
   * reads and writes through TLS.
   */
  void startTls(SSLContext context) throws IOException {
    PreloginFraming framing = new PreloginFraming();
    // With autoClose set, closing the TLS socket also closes the framing socket and, through it,
    // the real one.
    tls = (SSLSocket) context.getSocketFactory().createSocket(framing, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
    tls.setUseClientMode(false);
    // TLS inside TDS 7 ends with the server's last handshake flight (TLS 1.2 and before): clients
    // send what they write during the handshake only when they next read.
    tls.setEnabledProtocols(java.util.Arrays.stream(tls.getEnabledProtocols()).filter(p -> !"TLSv1.3".equals(p)).toArray(String[]::new));
    tls.startHandshake();
    // Set only after the handshake returns; from then on the framing passes bytes through, and the
    // channel reads and writes through TLS.
    framing.handshaking = false;
    in = tls.getInputStream();
    out = tls.getOutputStream();
  }

  /** Leaves TLS after the login when the client asked to encrypt only the login. */
  void stopTls() throws IOException {
    // TLS is dropped without being closed; the framing already passes raw bytes, so reads and
    // writes go straight to the socket again.
    tls = null;
    in = socket.getInputStream();
    out = socket.getOutputStream();
  }

  void close() {
    try {
      if (tls != null) {
        tls.close();
      }
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /**
   * The connection as the TLS layer sees it: while the handshake lasts, what TLS writes is sent as
   * PRELOGIN packets and what it reads is taken out of them; afterwards bytes pass unchanged.
   */
  private final class PreloginFraming extends Socket {
    volatile boolean handshaking = true;
    private final InputStream raw;
    private final OutputStream rawOut;
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    private byte[] payload = new byte[0];
    private int pos;

    PreloginFraming() throws IOException {
      raw = socket.getInputStream();
      rawOut = socket.getOutputStream();
    }

    private final InputStream input = new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (!handshaking) {
          return raw.read(b, off, len);
        }
        // A new PRELOGIN packet is read only once the previous payload is used up; its type and
        // status are ignored, and an empty packet just leads to the next.
        while (pos >= payload.length) {
          byte[] header = readFully(raw, TdsProtocol.HEADER_LENGTH);
          int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
          // Math.max keeps a length below 8 from giving a negative size.
          payload = readFully(raw, Math.max(0, length - TdsProtocol.HEADER_LENGTH));
          pos = 0;
        }
        // Never returns more than what is left of the current packet's payload.
        int n = Math.min(len, payload.length - pos);
        System.arraycopy(payload, pos, b, off, n);
        pos += n;
        return n;
      }
    };

    private final OutputStream output = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        // During the handshake, writes collect until flush, so one TLS flight goes out as one
        // PRELOGIN message.
        if (handshaking) {
          record.write(b, off, len);
        } else {
          rawOut.write(b, off, len);
        }
      }

      @Override
      public void flush() throws IOException {
        if (record.size() > 0) {
          byte[] all = record.toByteArray();
          record.reset();
          int room = packetSize - TdsProtocol.HEADER_LENGTH;
          // Each flight is a message of its own, numbered from 1.
          packetId = 1;
          // With size 4096 the room is 4088: a 5000-byte flight goes out as 4088 bytes without
          // EOM, then 912 bytes with EOM.
          for (int off = 0; off < all.length; off += room) {
            int n = Math.min(room, all.length - off);
            sendPacket(rawOut, TdsProtocol.PACKET_PRELOGIN, off + n == all.length ? TdsProtocol.STATUS_EOM : 0, all, off, n);
          }
        }
        // A flush with nothing recorded only flushes the socket.
        rawOut.flush();
      }
    };

    @Override
    public InputStream getInputStream() {
      return input;
    }

    @Override
    public OutputStream getOutputStream() {
      return output;
    }

    @Override
    public boolean isConnected() {
      // The state and timeouts the TLS layer asks about come from the real socket.
      return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
      return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
      return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
      return socket.isOutputShutdown();
    }

    @Override
    public void shutdownInput() throws IOException {
      socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
      socket.shutdownOutput();
    }

    @Override
    public InetAddress getInetAddress() {
      return socket.getInetAddress();
    }

    @Override
    public int getPort() {
      return socket.getPort();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
      socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
      return socket.getSoTimeout();
    }

    @Override
    public synchronized void close() throws IOException {
      socket.close();
    }
  }
}
