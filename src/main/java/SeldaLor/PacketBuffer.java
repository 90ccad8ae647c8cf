package SeldaLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Builds the payload of one MySQL packet: little-endian integers, length-encoded integers and
 * strings, NUL-terminated strings.
 */
final class PacketBuffer extends ByteArrayOutputStream {
  /**
   * Only the low byte of v is written; larger values are cut.
   */
  PacketBuffer int1(int v) {
    write(v & 0xFF);
    return this;
  }

  PacketBuffer int2(int v) {
    return int1(v).int1(v >>> 8);
  }

  PacketBuffer int3(int v) {
    return int2(v).int1(v >>> 16);
  }

  /**
   * Takes a long so unsigned values up to 0xFFFFFFFF fit.
   */
  PacketBuffer int4(long v) {
    return int2((int) v).int2((int) (v >>> 16));
  }

  PacketBuffer lenenc(long v) {
    // Values from 251 up need a prefix, because the bytes 0xFB to 0xFF are markers.
    if (v < 251) {
      return int1((int) v);
    }
    // For example, 300 (0x012C) is written as FC 2C 01.
    if (v < 0x10000) {
      return int1(0xFC).int2((int) v);
    }
    if (v < 0x1000000) {
      return int1(0xFD).int3((int) v);
    }
    // 0xFE is followed by 8 bytes, low word first.
    return int1(0xFE).int4(v).int4(v >>> 32);
  }

  PacketBuffer bytes(byte[] b) {
    write(b, 0, b.length);
    return this;
  }

  /** A length-encoded string; null is written as the NULL marker 0xFB (used in text rows). */
  PacketBuffer lenencString(String s, Charset cs) {
    if (s == null) {
      return int1(0xFB);
    }
    byte[] b = s.getBytes(cs);
    return lenenc(b.length).bytes(b);
  }

  /**
   * The reader stops at the first 0 byte, so s must not contain one.
   */
  PacketBuffer nulString(String s, Charset cs) {
    return bytes(s.getBytes(cs)).int1(0);
  }

  PacketBuffer fixed(String s, Charset cs) {
    return bytes(s.getBytes(cs));
  }
}
