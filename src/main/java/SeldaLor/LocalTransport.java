/*
 * Opens a TCP socket to the target as soon as the transport is built and keeps it for the object's
 * whole life; the priority, both streams and close all act on that one socket.
 */
package SeldaLor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A transport over a TCP connection on this network: the target is "host:port", or a bare port on
 * the loopback address.
 */
public class LocalTransport extends Transport {
   private final Socket socket;

   public LocalTransport(String target) throws InfoException {
      if (PlatformUtil.isNullOrEmpty(target)) {
         throw new InfoException("InvalidTarget", "A transport target of the form host:port is required.");
      }
      // The split is at the last colon, so "db1:9000" gives host db1 and port 9000, while "9000"
      // (no colon) or ":9000" (empty host) connects to the loopback address.
      int colon = target.lastIndexOf(':');
      String host = colon < 0 ? null : target.substring(0, colon);
      int port;
      try {
         port = Integer.parseInt(target.substring(colon + 1).trim());
      } catch (NumberFormatException e) {
         throw new InfoException("InvalidTarget", "Invalid port in transport target '" + target + "'.");
      }
      try {
         socket = new Socket(PlatformUtil.isNullOrEmpty(host) ? InetAddress.getLoopbackAddress()
               : InetAddress.getByName(host), port);
      } catch (IOException e) {
         // A host that cannot be resolved and a refused connection both arrive as IOException and
         // are reported as ConnectFailed, with the cause kept.
         throw new InfoException("ConnectFailed", "Cannot open transport to '" + target + "': " + e.getMessage(), e);
      }
   }

   /** The priority 0-7 goes into the IP precedence bits of the traffic class. */
   @Override
   public void setPriority(int priority) throws Exception {
      if (priority < 0 || priority > 7) {
         throw new InfoException("InvalidPriority", "Priority must be between 0 and 7, not " + priority + ".");
      }
      // The shift puts the priority in the top three bits of the traffic-class byte, e.g. 5
      // becomes 160 (binary 10100000).
      socket.setTrafficClass(priority << 5);
   }

   public InputStream getInputStream() throws IOException {
      return socket.getInputStream();
   }

   public OutputStream getOutputStream() throws IOException {
      return socket.getOutputStream();
   }

   @Override
   public void close() throws Exception {
      socket.close();
   }
}
