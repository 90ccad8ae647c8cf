/*
 * Implements the Twofish block cipher over arrays the caller owns. expandKey turns a 16, 24 or
 * 32-byte key into 40 subkey words and a 1024-word table whose entries already include the MDS
 * multiplication; encryptBlock and decryptBlock then read only those two arrays. The private
 * helpers build the two byte permutations once at class load and combine them, with GF(2^8)
 * multiplication, into the h function the key schedule uses. Fill the arrays with expandKey before
 * any block call. The class keeps no per-key state, so one pair of arrays serves any number of
 * blocks.
 */
package SeldaLor;

/**
 * The Twofish block cipher (128-bit blocks; 128, 192 or 256-bit keys) with the key schedule kept
 * in caller-owned arrays: 40 round subkeys and 4 x 256 key-dependent S-box entries, each already
 * multiplied by its column of the MDS matrix.
 */
public class XteaCore {
	/**
	 * Built once at class load from four 4-bit tables by permutation; q() reads it as an unsigned
	 * value.
	 */
	private static final byte[] Q0 = permutation(
			new int[] { 0x8, 0x1, 0x7, 0xD, 0x6, 0xF, 0x3, 0x2, 0x0, 0xB, 0x5, 0x9, 0xE, 0xC, 0xA, 0x4 },
			new int[] { 0xE, 0xC, 0xB, 0x8, 0x1, 0x2, 0x3, 0x5, 0xF, 0x4, 0xA, 0x6, 0x7, 0x0, 0x9, 0xD },
			new int[] { 0xB, 0xA, 0x5, 0xE, 0x6, 0xD, 0x9, 0x0, 0xC, 0x8, 0xF, 0x3, 0x2, 0x4, 0x7, 0x1 },
			new int[] { 0xD, 0x7, 0xF, 0x4, 0x1, 0x2, 0x6, 0xE, 0x9, 0xB, 0x3, 0x0, 0x8, 0x5, 0xC, 0xA });
	private static final byte[] Q1 = permutation(
			new int[] { 0x2, 0x8, 0xB, 0xD, 0xF, 0x7, 0x6, 0xE, 0x3, 0x1, 0x9, 0x4, 0x0, 0xA, 0xC, 0x5 },
			new int[] { 0x1, 0xE, 0x2, 0xB, 0x4, 0xC, 0x3, 0x7, 0x6, 0xD, 0xA, 0x5, 0xF, 0x9, 0x0, 0x8 },
			new int[] { 0x4, 0xC, 0x7, 0x5, 0x1, 0x6, 0x9, 0xA, 0x0, 0xE, 0xD, 0x8, 0x2, 0xB, 0x3, 0xF },
			new int[] { 0xB, 0x9, 0x5, 0x1, 0xC, 0x3, 0xD, 0xE, 0x6, 0x4, 0x7, 0xF, 0x2, 0x0, 0x8, 0xA });

	/**
	 * mdsColumn multiplies by these entries in GF(2^8) reduced by 0x169, and column i weights byte
	 * position i.
	 */
	private static final int[][] MDS = {
			{ 0x01, 0xEF, 0x5B, 0x5B },
			{ 0x5B, 0xEF, 0xEF, 0x01 },
			{ 0xEF, 0x5B, 0x01, 0xEF },
			{ 0xEF, 0x01, 0xEF, 0x5B } };

	/**
	 * In expandKey, each row times the eight bytes of one 8-byte key group, reduced by 0x14D,
	 * gives one byte of an S-box key word.
	 */
	private static final int[][] RS = {
			{ 0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E },
			{ 0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5 },
			{ 0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19 },
			{ 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03 } };

	/** The byte permutations q0 and q1, built from their four 4-bit tables. */
	private static byte[] permutation(int[] t0, int[] t1, int[] t2, int[] t3) {
		byte[] q = new byte[256];
		for (int x = 0; x < 256; x++) {
			// Splits x into its high nibble a and low nibble b.
			int a = x >>> 4, b = x & 15;
			// (8 * a) & 15 keeps only bit 0 of a, moved up to bit 3: a = 1 gives 8, a = 2 gives 0.
			int a1 = a ^ b, b1 = (a ^ ror4(b) ^ (8 * a)) & 15;
			int a2 = t0[a1], b2 = t1[b1];
			int a3 = a2 ^ b2, b3 = (a2 ^ ror4(b2) ^ (8 * a2)) & 15;
			// The high nibble of the result comes from t3 and the low nibble from t2.
			q[x] = (byte) ((t3[b3] << 4) | t2[a3]);
		}
		return q;
	}

	private static int ror4(int x) {
		// Rotates a 4-bit value right by one: ror4(1) = 8 and ror4(6) = 3.
		return ((x >>> 1) | (x << 3)) & 15;
	}

	/**
	 * Shift-and-add multiplication in GF(2^8). Whenever a carries into bit 8 it is reduced by
	 * poly, which holds that bit (0x169 and 0x14D both do), so the result stays below 256.
	 * Example: gfMul(2, 0x80, 0x169) shifts 2 up to 0x100 on the seventh step, reduces it to 0x69,
	 * and adds it on the eighth, giving 0x69.
	 */
	private static int gfMul(int a, int b, int poly) {
		int r = 0;
		while (b != 0) {
			if ((b & 1) != 0) {
				r ^= a;
			}
			a <<= 1;
			if ((a & 0x100) != 0) {
				a ^= poly;
			}
			b >>>= 1;
		}
		return r;
	}

	private static int q(int which, int x) {
		// Masks the index so any int selects an entry, and masks the result because the tables
		// hold signed bytes.
		return (which == 0 ? Q0[x & 0xFF] : Q1[x & 0xFF]) & 0xFF;
	}

	private static int b(int word, int n) {
		// Byte n of the word, counting from the least significant: b(0x11223344, 1) = 0x33.
		return (word >>> (8 * n)) & 0xFF;
	}

	/** The q-box chain of h for byte position i, keyed by the words of L (k = L.length). */
	private static int chain(int i, int x, int[] l) {
		// With two key words only the last three q stages run; three words add one stage and four
		// add two. Each stage XORs in byte i of a key word, going from the highest index down to
		// l[0].
		int k = l.length;
		int y = x;
		if (k == 4) {
			y = q(i == 0 || i == 3 ? 1 : 0, y) ^ b(l[3], i);
		}
		if (k >= 3) {
			y = q(i <= 1 ? 1 : 0, y) ^ b(l[2], i);
		}
		// Row i names the q permutation used in each of the last three stages for byte position i.
		int[][] order = { { 0, 0, 1 }, { 1, 0, 0 }, { 0, 1, 1 }, { 1, 1, 0 } };
		y = q(order[i][0], y) ^ b(l[1], i);
		y = q(order[i][1], y) ^ b(l[0], i);
		return q(order[i][2], y);
	}

	/** The column of the MDS matrix for byte position i, times y. */
	private static int mdsColumn(int i, int y) {
		int r = 0;
		for (int row = 0; row < 4; row++) {
			// Puts row r's product in bits 8r to 8r+7, so the result is the column as a
			// little-endian word.
			r |= gfMul(MDS[row][i], y, 0x169) << (8 * row);
		}
		return r;
	}

	private static int h(int x, int[] l) {
		int r = 0;
		for (int i = 0; i < 4; i++) {
			// XORing the four columns gives the MDS matrix times the vector of chain outputs.
			r ^= mdsColumn(i, chain(i, b(x, i), l));
		}
		return r;
	}

	private static int word(byte[] data, int offset) {
		// Little-endian: bytes 01 02 03 04 give 0x04030201, and putWord writes the same order
		// back.
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	private static void putWord(int w, byte[] data, int offset) {
		data[offset] = (byte) w;
		data[offset + 1] = (byte) (w >>> 8);
		data[offset + 2] = (byte) (w >>> 16);
		data[offset + 3] = (byte) (w >>> 24);
	}

	/** Fills subKeys (40 words) and sBox (1024 words) from a 16, 24 or 32-byte key. */
	public static void expandKey(byte[] key, int[] subKeys, int[] sBox) {
		// A null or wrongly sized key fails here, before either output array is written.
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			throw new WrappedException("Twofish keys are 16, 24 or 32 bytes long.");
		}
		// k is the number of 64-bit key groups: 2, 3 or 4.
		int k = key.length / 8;
		int[] even = new int[k], odd = new int[k], s = new int[k];
		for (int i = 0; i < k; i++) {
			// The even and odd 32-bit words of the key feed the two h calls of the subkey loop.
			even[i] = word(key, 8 * i);
			odd[i] = word(key, 8 * i + 4);
			int si = 0;
			for (int row = 0; row < 4; row++) {
				int v = 0;
				for (int col = 0; col < 8; col++) {
					// Each key byte is masked to 0..255 before it is multiplied.
					v ^= gfMul(RS[row][col], key[8 * i + col] & 0xFF, 0x14D);
				}
				si |= v << (8 * row);
			}
			// The S-box key words are used in reverse order: S(k-1), ..., S(0).
			s[k - 1 - i] = si;
		}
		for (int i = 0; i < 20; i++) {
			// Each h input repeats one byte in all four positions: for i = 1 they are 0x02020202
			// and 0x03030303.
			int a = h(2 * i * 0x01010101, even);
			int bb = Integer.rotateLeft(h((2 * i + 1) * 0x01010101, odd), 8);
			// subKeys 0-3 whiten the input, 4-7 whiten the output, and 8-39 are the round keys.
			subKeys[2 * i] = a + bb;
			subKeys[2 * i + 1] = Integer.rotateLeft(a + 2 * bb, 9);
		}
		for (int i = 0; i < 4; i++) {
			for (int x = 0; x < 256; x++) {
				// Each entry is the whole chain-plus-MDS result for one byte value at one
				// position, which lets g replace h with four lookups.
				sBox[256 * i + x] = mdsColumn(i, chain(i, x, s));
			}
		}
	}

	private static int g(int x, int[] sBox) {
		// Equals h(x, s) from the key schedule, because each 256-entry slice of sBox already
		// includes its MDS column.
		return sBox[b(x, 0)] ^ sBox[256 + b(x, 1)] ^ sBox[512 + b(x, 2)] ^ sBox[768 + b(x, 3)];
	}

	/** Encrypts the first 16 bytes of block in place. */
	public static void encryptBlock(byte[] block, int[] subKeys, int[] sBox) {
		// block needs at least 16 bytes, and the arrays must come from expandKey; shorter arrays
		// raise index exceptions.
		int r0 = word(block, 0) ^ subKeys[0], r1 = word(block, 4) ^ subKeys[1];
		int r2 = word(block, 8) ^ subKeys[2], r3 = word(block, 12) ^ subKeys[3];
		// Each pass does two rounds, so eight passes give sixteen; round 14 uses subkeys 36 to 39,
		// the last ones.
		for (int round = 0; round < 16; round += 2) {
			int t0 = g(r0, sBox), t1 = g(Integer.rotateLeft(r1, 8), sBox);
			r2 = Integer.rotateRight(r2 ^ (t0 + t1 + subKeys[2 * round + 8]), 1);
			r3 = Integer.rotateLeft(r3, 1) ^ (t0 + 2 * t1 + subKeys[2 * round + 9]);
			t0 = g(r2, sBox);
			t1 = g(Integer.rotateLeft(r3, 8), sBox);
			r0 = Integer.rotateRight(r0 ^ (t0 + t1 + subKeys[2 * round + 10]), 1);
			r1 = Integer.rotateLeft(r1, 1) ^ (t0 + 2 * t1 + subKeys[2 * round + 11]);
		}
		// Writing r2 and r3 before r0 and r1 undoes the swap left by the final round.
		putWord(r2 ^ subKeys[4], block, 0);
		putWord(r3 ^ subKeys[5], block, 4);
		putWord(r0 ^ subKeys[6], block, 8);
		putWord(r1 ^ subKeys[7], block, 12);
	}

	/** Decrypts the first 16 bytes of block in place. */
	public static void decryptBlock(byte[] block, int[] subKeys, int[] sBox) {
		// Reads the words back into the registers encryptBlock wrote them from, and strips the
		// output whitening.
		int r2 = word(block, 0) ^ subKeys[4], r3 = word(block, 4) ^ subKeys[5];
		int r0 = word(block, 8) ^ subKeys[6], r1 = word(block, 12) ^ subKeys[7];
		// Runs the same passes backwards, applying the inverse of each rotation in the reverse
		// order of encryption.
		for (int round = 14; round >= 0; round -= 2) {
			int t0 = g(r2, sBox), t1 = g(Integer.rotateLeft(r3, 8), sBox);
			r1 = Integer.rotateRight(r1 ^ (t0 + 2 * t1 + subKeys[2 * round + 11]), 1);
			r0 = Integer.rotateLeft(r0, 1) ^ (t0 + t1 + subKeys[2 * round + 10]);
			t0 = g(r0, sBox);
			t1 = g(Integer.rotateLeft(r1, 8), sBox);
			r3 = Integer.rotateRight(r3 ^ (t0 + 2 * t1 + subKeys[2 * round + 9]), 1);
			r2 = Integer.rotateLeft(r2, 1) ^ (t0 + t1 + subKeys[2 * round + 8]);
		}
		// Removes the input whitening and restores the original word order.
		putWord(r0 ^ subKeys[0], block, 0);
		putWord(r1 ^ subKeys[1], block, 4);
		putWord(r2 ^ subKeys[2], block, 8);
		putWord(r3 ^ subKeys[3], block, 12);
	}
}
