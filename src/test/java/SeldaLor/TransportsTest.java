package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import org.junit.jupiter.api.Test;

class TransportsTest {

  @Test
  void localTransportCarriesBytes() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // In local mode the target is only a port number.
      LocalTransport t = (LocalTransport) Transport.open(String.valueOf(server.getLocalPort()), Transport.MODE_LOCAL);
      try (Socket peer = server.accept()) {
        t.setPriority(5);
        t.getOutputStream().write("ping".getBytes());
        t.getOutputStream().flush();
        assertArrayEquals("ping".getBytes(), peer.getInputStream().readNBytes(4));
        // Priority 5 is accepted and 8 is rejected.
        assertThrows(InfoException.class, () -> t.setPriority(8));
      } finally {
        t.close();
      }
    }
  }

  @Test
  void transportErrors() throws Exception {
    assertEquals("NotImplemented",
        assertThrows(InfoException.class, () -> Transport.open("1", Transport.MODE_REMOTE)).getKey());
    // Mode 2 returns null instead of throwing.
    assertNull(Transport.open("1", 2));
    // A port that is not a number is rejected before any connect.
    assertEquals("InvalidTarget", assertThrows(InfoException.class, () -> Transport.open("host:x", 0)).getKey());
    int closedPort;
    // Binds and closes to get a port with no listener, so the connect fails.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = s.getLocalPort();
    }
    assertEquals("ConnectFailed",
        assertThrows(InfoException.class, () -> Transport.open("127.0.0.1:" + closedPort, 0)).getKey());
  }

  /** Collects what the stream hands to processInput and the space signals. */
  static class Stream extends BufferedDuplexStream {
    final ByteArrayOutputStream input = new ByteArrayOutputStream();
    Boolean lastSpace = null;
    boolean failInput = false;

    Stream(SocketChannel ch) { super("test", ch); }

    @Override protected void onSpaceChanged(boolean hasSpace) { lastSpace = hasSpace; }

    @Override protected void processInput(byte[] data) {
      if (failInput) throw new ProtocolException(135, "peer gone");
      input.writeBytes(data);
    }
  }

  @Test
  void duplexStreamQueuesBothWays() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SocketChannel ch = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        Socket peer = server.accept()) {
      Stream s = new Stream(ch);
      s.write("hello".getBytes());
      assertFalse(s.isOutputEmpty());
      // write only queues. The writable event sends the bytes and signals space.
      s.onEvent(ConnectionBase.EVENT_WRITABLE);
      assertTrue(s.isOutputEmpty());
      assertEquals(Boolean.TRUE, s.lastSpace);
      assertArrayEquals("hello".getBytes(), peer.getInputStream().readNBytes(5));

      peer.getOutputStream().write("world".getBytes());
      // Data arrives asynchronously, so this polls the readable event up to 100 times at 10 ms.
      for (int i = 0; i < 100 && s.input.size() < 5; i++) {
        s.onEvent(ConnectionBase.EVENT_READABLE);
        Thread.sleep(10);
      }
      assertEquals("world", s.input.toString());
      assertTrue(s.isInputEmpty());

      // back-pressure: receiving stops above the threshold and resumes once drained
      s.setFlushThreshold(4);
      s.onDataReceived("0123456789".getBytes(), true);
      assertFalse(s.isReceiving());
      s.write("abcdefgh".getBytes());
      assertEquals(Boolean.FALSE, s.lastSpace);
      // drain hands over the queued input and sends the queued output.
      s.drain();
      assertTrue(s.isReceiving());
      assertEquals("world0123456789", s.input.toString());
      assertArrayEquals("abcdefgh".getBytes(), peer.getInputStream().readNBytes(8));

      // error 135 turns the input side off instead of propagating
      s.failInput = true;
      s.onDataReceived("x".getBytes(), true);
      s.drain();
      s.failInput = false;
      s.onDataReceived("y".getBytes(), true);
      s.drain();
      // With the input side off, "y" stays queued.
      assertFalse(s.isInputEmpty());

      // a timer event after the timeout without traffic closes the connection
      s.setTimeout(1);
      s.onEvent(ConnectionBase.EVENT_TIMER);
      assertTrue(s.isConnected());
      Thread.sleep(1100);
      assertEquals(301, assertThrows(ProtocolException.class, () -> s.onEvent(ConnectionBase.EVENT_TIMER)).getCode());
      assertFalse(s.isConnected());
      // Once closed, a write is dropped and nothing queues.
      s.write("lost".getBytes());
      assertTrue(s.isOutputEmpty());
    }
  }
}
