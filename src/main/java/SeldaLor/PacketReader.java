/*
 * Reads a received MySQL payload through one cursor, pos, which every read advances, so fields
 * must be read in the order they were written. Its integers are little-endian.
 */
package SeldaLor;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the fields of one received MySQL packet in order.
 */
final class PacketReader {
  private final byte[] data;
  private int pos;

  PacketReader(byte[] data) {
    this.data = data;
  }

  boolean hasMore() {
    return pos < data.length;
  }

  int int1() {
    return data[pos++] & 0xFF;
  }

  /** The next byte, without reading past it. */
  int peek() {
    return data[pos] & 0xFF;
  }

  int int2() {
    return int1() | (int1() << 8);
  }

  long int4() {
    return (int2() & 0xFFFFL) | ((long) int2() << 16);
  }

  /**
   * Any first byte other than 0xFC, 0xFD or 0xFE is the value itself; those three are followed by
   * 2, 3 or 8 more bytes, so FC 2C 01 gives 300.
   */
  long lenenc() {
    int first = int1();
    switch (first) {
      case 0xFC: return int2();
      case 0xFD: return int2() | ((long) int1() << 16);
      case 0xFE: return int4() | (int4() << 32);
      default: return first;
    }
  }

  byte[] bytes(int n) {
    byte[] b = Arrays.copyOfRange(data, pos, pos + n);
    pos += n;
    return b;
  }

  void skip(int n) {
    pos += n;
  }

  String nulString(Charset cs) {
    int end = pos;
    while (end < data.length && data[end] != 0) {
      end++;
    }
    String s = new String(data, pos, end - pos, cs);
    // Steps past the NUL terminator, or stops at the end of the data when there is none.
    pos = Math.min(end + 1, data.length);
    return s;
  }

  /** The rest of the packet as text. */
  String rest(Charset cs) {
    String s = new String(data, pos, data.length - pos, cs);
    pos = data.length;
    return s;
  }

  byte[] restBytes() {
    return bytes(data.length - pos);
  }
}
