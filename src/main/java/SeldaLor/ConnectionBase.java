package SeldaLor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking socket connection driven by events from its owner (a selector loop or a timer):
 * connected, readable, writable, timer and closed. Data read while receiving is on goes to
 * onDataReceived; send writes what the socket takes and getSentCount tells how much was sent.
 */
abstract class ConnectionBase {
  public static final int EVENT_CONNECTED = 1;
  public static final int EVENT_READABLE = 2;
  public static final int EVENT_WRITABLE = 3;
  public static final int EVENT_TIMER = 4;
  public static final int EVENT_CLOSED = 5;
  /** The peer is gone or the socket failed. */
  public static final int ERROR_CLOSED = 135;
  public static final int ERROR_TIMEOUT = 301;

  protected final Object lock = new Object();
  private final Object owner;
  private final SocketChannel channel;
  private boolean receiving = true;
  private boolean closed = false;
  private int sentCount = 0;
  private int timeout = 0;
  private long lastActivity = System.currentTimeMillis();
  private long receivedCount = 0;

  /**
   * @param owner whoever delivers the events
   * @param channel a SocketChannel, connected or with a connection pending; it is made non-blocking
   */
  public ConnectionBase(Object owner, Object channel) {
    this.owner = owner;
    this.channel = (SocketChannel) channel;
    if (this.channel != null) {
      try {
        this.channel.configureBlocking(false);
      } catch (IOException e) {
        throw new ProtocolException(ERROR_CLOSED, "Cannot use the socket: " + e.getMessage());
      }
    }
  }

  public Object getOwner() {
    return owner;
  }

  public boolean isConnected() {
    return !closed && channel != null && channel.isConnected();
  }

  public boolean isConnecting() {
    return !closed && channel != null && channel.isConnectionPending();
  }

  public boolean isReceiving() {
    return receiving;
  }

  public void setReceiving(boolean receiving) {
    this.receiving = receiving;
  }

  public int getTimeout() {
    return timeout;
  }

  /** Seconds without traffic after which a timer event closes the connection; 0 = never. */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public long getReceivedCount() {
    return receivedCount;
  }

  /** Writes as much of data as the socket accepts now; getSentCount gives the number of bytes. */
  public void send(byte[] data) {
    synchronized (lock) {
      if (!isConnected()) {
        throw new ProtocolException(ERROR_CLOSED, "The connection is not open.");
      }
      try {
        sentCount += channel.write(ByteBuffer.wrap(data));
        lastActivity = System.currentTimeMillis();
      } catch (IOException e) {
        close();
        throw new ProtocolException(ERROR_CLOSED, "Sending failed: " + e.getMessage());
      }
    }
  }

  /** The bytes sent since the last call. */
  public int getSentCount() {
    synchronized (lock) {
      int n = sentCount;
      sentCount = 0;
      return n;
    }
  }

  /** Called with each block read from the socket; commit is false when more of it is pending. */
  public void onDataReceived(byte[] data, boolean commit) {
    receivedCount += data.length;
    lastActivity = System.currentTimeMillis();
  }

  public void resume() {
    setReceiving(true);
  }

  public void close() {
    closed = true;
    if (channel != null) {
      try {
        channel.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  void onEvent(int eventCode) throws ProtocolException {
    try {
      switch (eventCode) {
        case EVENT_CONNECTED:
          if (channel.isConnectionPending()) {
            channel.finishConnect();
          }
          break;
        case EVENT_READABLE:
          if (receiving && isConnected()) {
            ByteBuffer buf = ByteBuffer.allocate(65536);
            int n = channel.read(buf);
            if (n < 0) {
              close();
            } else if (n > 0) {
              byte[] data = new byte[n];
              buf.flip();
              buf.get(data);
              onDataReceived(data, n < buf.capacity());
            }
          }
          break;
        case EVENT_TIMER:
          if (getTimeout() > 0 && System.currentTimeMillis() - lastActivity > getTimeout() * 1000L) {
            close();
            throw new ProtocolException(ERROR_TIMEOUT, "The connection timed out after " + getTimeout() + " seconds.");
          }
          break;
        case EVENT_CLOSED:
          close();
          break;
        default:
          break;
      }
    } catch (IOException e) {
      close();
      throw new ProtocolException(ERROR_CLOSED, e.getMessage());
    }
  }
}
