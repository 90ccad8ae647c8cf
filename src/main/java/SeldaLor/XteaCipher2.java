/*
 * Encrypts or decrypts one 8-byte block in place over a chosen number of rounds, treating the
 * block and key as big-endian 32-bit words. loadKey turns key bytes into the word table that
 * encipher and decipher take. decipher restores a block only when given the same table, rounds and
 * mode that encipher used.
 */
package SeldaLor;

// Implementation of the Xtea block cipher in Java 

public class XteaCipher2 extends XteaBase {
  private static int readBigEndianInt(byte[] data, int offset) {
    // Each byte is masked after shifting so sign extension of Java bytes cannot leak into higher
    // bits; example: bytes 0x80 0 0 1 give 0x80000001.
    return ((data[offset] & 0xFF) << 24) & 0xFF000000 | 
           (data[offset + 1] << 16) & 0xFF0000 |
           (data[offset + 2] << 8) & 0xFF00 |
           (data[offset + 3]) & 0xFF;
  }

  private static void writeBigEndianInt(int value, byte[] data, int offset) {
    // Unsigned shifts and byte casts keep the low 8 bits of each part, the inverse of
    // readBigEndianInt.
    data[offset] = (byte)(value >>> 24);
    data[offset + 1] = (byte)(value >>> 16);
    data[offset + 2] = (byte)(value >>> 8);
    data[offset + 3] = (byte)value;
  }

  // data holds an 8-byte block, table the 4 key words; mode 0 uses a variant round function
  static void encipher(byte[] data, int[] table, int rounds, int mode) {
    int delta;
    int sum;
    int first;
    int second;

    delta = -1640531527;
    sum = 0;
    first = readBigEndianInt(data, 0);
    second = readBigEndianInt(data, 4);

    if (mode == 0) {
      // first is updated with the sum before delta is added and second with the sum after; sum & 3
      // and (sum >>> 11) & 3 pick the key word.
      for (int i = 0; i < rounds; i++) {
        first += (second << 4) ^ ((second >>> 5) + second) ^ (sum + table[sum & 3]);
        sum += delta;
        second += (first << 4) ^ ((first >>> 5) + first) ^ (sum + table[(sum >>> 11) & 3]);
      }

    } else {
      for (int i = 0; i < rounds; i++) {
        // Differs from mode 0 only in grouping: the two shifts are XORed before the word is added,
        // where mode 0 adds the word to the right shift first.
        first += (((second << 4) ^ (second >>> 5)) + second) ^ (sum + table[sum & 3]);
        sum += delta;
        second += (((first << 4) ^ (first >>> 5)) + first) ^ (sum + table[(sum >>> 11) & 3]);
      }
    }

    writeBigEndianInt(first, data, 0);
    writeBigEndianInt(second, data, 4);
  }

  // data holds an 8-byte block, table the 4 key words; mode 0 uses a variant round function
  static void decipher(byte[] data, int[] table, int rounds, int mode) {
    int delta;
    int sum;
    int first;
    int second;
    
    delta = -1640531527;
    // Starts from the sum encipher ends on, delta times rounds in wrapping int arithmetic; 32
    // rounds take a fixed literal instead.
    sum = rounds == 32 ? -957401312 : delta * rounds;
    first = readBigEndianInt(data, 0);
    second = readBigEndianInt(data, 4);

    if (mode == 0) {
      for (int i = 0; i < rounds; i++) {
        // Steps run in reverse of encipher: second is undone with the current sum, then the sum
        // steps back and first is undone.
        second -= (first << 4) ^ ((first >>> 5) + first) ^ (sum + table[(sum >>> 11) & 3]);
        sum -= delta;
        first -= (second << 4) ^ ((second >>> 5) + second) ^ (sum + table[sum & 3]);
      }
    } else {
      for (int i = 0; i < rounds; i++) {
        second -= (((first << 4) ^ (first >>> 5)) + first) ^ (sum + table[(sum >>> 11) & 3]);
        sum -= delta;
        first -= (((second << 4) ^ (second >>> 5)) + second) ^ (sum + table[sum & 3]);
      }
    }

    writeBigEndianInt(first, data, 0);
    writeBigEndianInt(second, data, 4);
  }

  // variable key is expected to have 16 bytes of data, table should have 4 elements
  static void loadKey(byte[] data, int[] table) {
    for (int i = 0; i < 4; i++) {
      // Word i comes from key bytes 4i to 4i+3; an array shorter than 16 bytes throws
      // ArrayIndexOutOfBoundsException.
      table[i] = readBigEndianInt(data, (i << 2));
    }
  }
}
