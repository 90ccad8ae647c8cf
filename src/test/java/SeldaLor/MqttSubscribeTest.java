/*
 * Tests MqttSubscribe and MqttMessage. One test starts a local mosquitto broker on a free loopback
 * port and, for protocol levels 3, 4 and 5, sends CONNECT, reads CONNACK, sends a SUBSCRIBE and
 * checks the SUBACK. The other tests compare encoded packets byte by byte and check the error
 * codes of bad input. The helpers connect, connectPacket and readPacket do the raw socket work,
 * and a finally block stops the broker and deletes its config file.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class MqttSubscribeTest {

  /** A SUBSCRIBE of each protocol level (3.1, 3.1.1, 5) is accepted by mosquitto, which grants the QoS asked for. */
  @Test
  void mosquittoAnswersSubackForEachLevel() throws Exception {
    File bin = new File("/usr/sbin/mosquitto");
    Assumptions.assumeTrue(bin.canExecute(), "mosquitto is not installed (.ci/run installs it)");
    int port;
    // Binding port 0 lets the system pick a free port, which is closed again so the broker can
    // listen on it.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    File conf = File.createTempFile("mosquitto", ".conf");
    Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
    Process broker = new ProcessBuilder(bin.getPath(), "-c", conf.getPath()).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try {
      for (int level = 3; level <= 5; level++) {
        try (Socket sock = connect(port)) {
          InputStream in = sock.getInputStream();
          sock.getOutputStream().write(connectPacket(level));
          MqttMessage connack = new MqttMessage(level, readPacket(in));
          assertEquals(2, connack.getType());
          // The CONNACK variable header is an acknowledge-flags byte followed by the return code,
          // so index 1 must be 0 for an accepted connection.
          assertEquals(0, connack.readBytes(2)[1], "CONNACK return code");

          MqttSubscribe sub = new MqttSubscribe(level, 40 + level, "a/+/c;x/#", "1,2", ";");
          if (level == 5) {
            sub.setUseSubscriptionId(true);
            sub.setSubscriptionId(7);
            sub.setOptions(new byte[] {0x04, 0x08}); // no local, retain as published
          }
          sock.getOutputStream().write(sub.toBytes());
          MqttMessage suback = new MqttMessage(level, readPacket(in));
          assertEquals(9, suback.getType(), "SUBACK at level " + level);
          suback.skipMessageId();
          assertEquals(40 + level, suback.getMessageId());
          if (level == 5) {
            // A level-5 SUBACK has a property block before the granted QoS bytes; its length is
            // read and that many bytes are skipped.
            suback.readBytes(suback.readPropertyLength());
          }
          assertArrayEquals(new byte[] {1, 2}, suback.readBytes(2), "granted QoS at level " + level);
        }
      }
    } finally {
      broker.destroy();
      broker.waitFor();
      conf.delete();
    }
  }

  @Test
  void encodesAndDecodesTheBody() {
    // 3.1.1: only the QoS byte after each topic (no v5 options), one QoS value for every topic
    MqttSubscribe v4 = new MqttSubscribe(4, 5, "a,,b", "1", ",");
    v4.setOptions(new byte[] {0x04, 0x04});
    // Remaining length 10 is 2 message-id bytes plus, for each of the two topics, a 2-byte length,
    // one letter and one QoS byte. The empty entry between the commas yields no topic, and the
    // single QoS 1 is used for both topics.
    assertArrayEquals(new byte[] {(byte) 0x82, 10, 0, 5, 0, 1, 'a', 1, 0, 1, 'b', 1}, v4.toBytes());
    assertArrayEquals(new String[] {"a", "b"}, v4.getTopicFilters());

    // 5 without a subscription id still has an (empty) property block, which decode skips
    byte[] v5 = new MqttSubscribe(5, 9, "t", "2", ",").toBytes();
    assertArrayEquals(new byte[] {(byte) 0x82, 7, 0, 9, 0, 0, 1, 't', 2}, v5);
    MqttSubscribe read = new MqttSubscribe(5, 0, "", "", ",");
    read.decode(new MqttMessage(5, v5));
    assertArrayEquals(new byte[] {0, 1, 't', 2}, read.getPayload());

    // 5 with subscription id 300 (variable byte integer 0xAC 0x02) and options over the QoS
    MqttSubscribe sid = new MqttSubscribe(5, 1, "t", "1", ",");
    sid.setUseSubscriptionId(true);
    sid.setSubscriptionId(300);
    sid.setOptions(new byte[] {0x04});
    // Remaining length 10 is the message id (2), property length (1), property 0x0B with its two
    // value bytes (3), the topic (3) and the options byte 5, which is QoS 1 plus the 0x04 bit.
    assertArrayEquals(new byte[] {(byte) 0x82, 10, 0, 1, 3, 0x0B, (byte) 0xAC, 2, 0, 1, 't', 5}, sid.toBytes());
  }

  @Test
  void rejectsBadFiltersAndQos() {
    String[][] bad = {
      {"", "0", "503"}, {"a#", "0", "503"}, {"a/#/b", "0", "503"}, {"a+/b", "0", "503"},
      {"a", "3", "505"}, {"a,b,c", "0,1", "202"},
    };
    for (String[] b : bad) {
      // The third column is the expected code: 503 for empty text or misplaced wildcards, 505 for
      // QoS 3, and 202 when two QoS values cover three topics.
      WrappedException e = assertThrows(WrappedException.class, () -> new MqttSubscribe(4, 1, b[0], b[1], ",").toBytes(), b[0]);
      assertEquals(Integer.parseInt(b[2]), e.getCode(), b[0]);
    }
    MqttSubscribe opts = new MqttSubscribe(5, 1, "a,b", "0", ",");
    opts.setUseSubscriptionId(true);
    opts.setOptions(new byte[] {4});
    assertEquals(202, assertThrows(WrappedException.class, opts::toBytes).getCode());
    assertThrows(WrappedException.class, () -> new MqttMessage(4, new byte[] {(byte) 0x90, 5, 0}));
  }

  private static Socket connect(int port) throws Exception {
    // Retries every 100 ms while the broker starts; the 52nd failed attempt (i = 51) rethrows. The
    // 5-second read timeout turns a missing reply into a failure instead of a hang.
    for (int i = 0; ; i++) {
      try {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(5000);
        return s;
      } catch (IOException e) {
        if (i > 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  private static byte[] connectPacket(int level) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    String proto = level == 3 ? "MQIsdp" : "MQTT";
    body.write(0);
    body.write(proto.length());
    body.writeBytes(proto.getBytes());
    body.writeBytes(new byte[] {(byte) level, 0x02, 0, 60});
    if (level == 5) body.write(0);
    String id = "selda-" + level;
    body.write(0);
    body.write(id.length());
    body.writeBytes(id.getBytes());
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    p.write(0x10);
    // A single remaining-length byte suffices because these bodies stay well under 128 bytes.
    p.write(body.size());
    p.writeBytes(body.toByteArray());
    return p.toByteArray();
  }

  private static byte[] readPacket(InputStream in) throws IOException {
    DataInputStream d = new DataInputStream(in);
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    p.write(d.readUnsignedByte());
    int len = 0;
    // Decodes the variable byte integer, low 7-bit group first, for as long as the top bit is set;
    // 0xAC 0x02 gives 44 + 2·128 = 300.
    for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
      b = d.readUnsignedByte();
      p.write(b);
      len |= (b & 0x7F) << shift;
    }
    byte[] body = new byte[len];
    d.readFully(body);
    p.writeBytes(body);
    return p.toByteArray();
  }
}
