/*
 * Encrypts and decrypts byte arrays in place as big-endian 32-bit words under a four-word key.
 * toInts builds that key from the first 16 key bytes. encipher runs 6 + 52/n mixing passes over
 * all n words, adding delta to sum before each pass. decipher starts sum at the pass count times
 * delta, undoes the passes word by word in reverse, and stops when sum returns to zero.
 */
package SeldaLor;

public class XteaCipher
  extends BlockCipher
{
  // reads a big-endian 32-bit word
  private static int byteToInt(byte[] data, int offset)
  {
    // The masks keep each shifted byte within its own 8 bits, since a negative byte sign-extends
    // when shifted.
    return (data[offset] << 24) & 0xFF00_0000 | (
      data[(offset + 1)] << 16) & 0x00FF_0000 | (
      data[(offset + 2)] << 8) & 0x0000_FF00 | (
      data[(offset + 3)] << 0) & 0x0000_00FF;
  }
  
  // writes a big-endian 32-bit word
  private static void intToByte(int dst, byte[] data, int pos)
  {
    data[pos] = ((byte)(dst >>> 24));
    data[(pos + 1)] = ((byte)(dst >>> 16));
    data[(pos + 2)] = ((byte)(dst >>> 8));
    data[(pos + 3)] = ((byte)dst);
  }
  
  static void toInts(byte[] key, int[] dst)
  {
    for (int i = 0; i < 4; i++) {
      dst[i] = byteToInt(key, i * 4);
    }
  }
  
  // encrypts data in place with the four-word key
  static void encipher(byte[] data, int[] key)
  {
    // Bytes past the last whole word are left unchanged, and data shorter than 4 bytes makes n
    // zero so the division throws. With 8 bytes, n is 2 and 32 passes run; with 16 bytes, 19.
    int n = data.length >>> 2;
    int base = 6 + 52 / n;
    int sum = 0;int delta = -1640531527;
    
    int[] v = new int[n];
    int p = 0;
    for (int i = 0; i < v.length; i++) {
      v[i] = byteToInt(data, i * 4);
    }
    int z = v[(n - 1)];
    int y = v[0];
    for (;;)
    {
      sum += delta;
      int e = sum >>> 2 & 0x3;
      for (p = 0; p < n - 1; p++)
      {
        y = v[(p + 1)];
        v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ 
          y) + (key[(p & 0x3 ^ e)] ^ z);
        z = v[p];
      }
      y = v[0];
      v[(n - 1)] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ 
        y) + (key[(p & 0x3 ^ e)] ^ z);
      z = v[(n - 1)];
      if (--base <= 0) {
        break;
      }
    }
    for (int i = 0; i < n; i++) {
      intToByte(v[i], data, i * 4);
    }
  }
  
  // decrypts data in place with the four-word key
  static void decipher(byte[] data, int[] key)
  {
    int n = data.length >>> 2;
    int base = 6 + 52 / n;
    int sum = base * -1640531527;int delta = -1640531527;
    
    int[] v = new int[n];
    int p = 0;
    for (int i = 0; i < v.length; i++) {
      v[i] = byteToInt(data, i * 4);
    }
    int y = v[0];
    int z = v[(n - 1)];
    for (;;)
    {
      p = n - 1;int e = sum >>> 2 & 0x3;
      for (; p > 0; p--)
      {
        z = v[(p - 1)];
        v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ 
          y) + (key[(p & 0x3 ^ e)] ^ z);
        y = v[p];
      }
      z = v[(n - 1)];
      v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ 
        y) + (key[(p & 0x3 ^ e)] ^ z);
      y = v[0];
      sum -= delta;
      if (sum == 0) {
        break;
      }
    }
    for (int i = 0; i < n; i++) {
      intToByte(v[i], data, i * 4);
    }
  }
}
