package SeldaLor;

import java.util.Arrays;

/**
 * A growable byte buffer that is appended at the end and consumed from the front.
 */
public class ByteQueue {
  private byte[] data = new byte[256];
  private int size = 0;

  public void append(byte[] bytes) {
    if (bytes == null) {
      return;
    }
    if (size + bytes.length > data.length) {
      // Grows to at least double the size so repeated appends copy rarely; a full 256 bytes plus
      // 10 more gives 512.
      data = Arrays.copyOf(data, Math.max(size + bytes.length, data.length * 2));
    }
    System.arraycopy(bytes, 0, data, size, bytes.length);
    size += bytes.length;
  }

  public byte[] toArray() {
    return Arrays.copyOf(data, size);
  }

  public int size() {
    return size;
  }

  public void clear() {
    // Only the count resets; the array keeps its capacity.
    size = 0;
  }

  /** Removes count bytes starting at offset; the bytes after them move up. */
  public void remove(int offset, int count) {
    if (offset < 0 || count < 0 || offset + count > size) {
      throw new IndexOutOfBoundsException("remove(" + offset + ", " + count + ") on " + size + " bytes");
    }
    // For example, removing 2 bytes at offset 1 from 5 bytes moves bytes 3 and 4 to positions 1
    // and 2.
    System.arraycopy(data, offset + count, data, offset, size - offset - count);
    size -= count;
  }
}
