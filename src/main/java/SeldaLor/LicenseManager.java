package SeldaLor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * The licensing identity of this machine. No licence can be installed by this program.
 */
public class LicenseManager {
  /**
   * This machine's node id: a SHA-256 digest of its host name and the hardware addresses of its
   * network interfaces (sorted, so the order the system lists them in does not matter), shown as
   * five groups of four hex digits.
   */
  public static String LIC_GETNODEID() {
    try {
      List<String> parts = new ArrayList<>();
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        byte[] mac = ni.getHardwareAddress();
        // Loopback interfaces and interfaces without a hardware address are left out of the id.
        if (mac != null && mac.length > 0 && !ni.isLoopback()) {
          parts.add(HexFormat.of().formatHex(mac));
        }
      }
      // The addresses are sorted before the host name is put first, so the host name always heads
      // the joined text.
      Collections.sort(parts);
      parts.add(0, InetAddress.getLocalHost().getHostName());
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
      String hex = HexFormat.of().formatHex(digest).toUpperCase();
      StringBuilder id = new StringBuilder();
      // Only the first 20 of the 64 hex digits are kept, as four-digit groups joined by '-', which
      // makes 24 characters.
      for (int i = 0; i < 5; i++) {
        if (i > 0) {
          id.append('-');
        }
        id.append(hex, i * 4, i * 4 + 4);
      }
      return id.toString();
    } catch (Exception e) {
      // Any failure, such as an unknown host name or no SHA-256 digest, becomes an
      // IllegalStateException.
      throw new IllegalStateException("The node id of this machine can't be read: " + e.getMessage(), e);
    }
  }
}
