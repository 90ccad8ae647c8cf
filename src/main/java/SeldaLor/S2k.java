package SeldaLor;

/**
 * A string-to-key specifier (RFC 4880 3.7): type 0 simple, 1 salted, 3 iterated and salted, with
 * its hash algorithm, 8-byte salt and coded octet count. A new one is iterated SHA-256 with a
 * random salt and 65536 octets.
 */
public class S2k {
	int type = 3;
	int hashAlgorithm = 8;
	byte[] salt;
	/**
	 * 0x60 codes 65536 octets: (16 + 0) << (6 + 6).
	 */
	int codedCount = 0x60;

	public S2k() {
		DataBuffer b = new DataBuffer();
		PgpUtil.randomBytes(b, 8);
		salt = b.getBytes();
	}

	/** Octets hashed by an iterated S2K. */
	public int getCount() {
		// The largest, 0xFF, gives 31 << 21 = 65011712, which still fits an int.
		return (16 + (codedCount & 15)) << ((codedCount >>> 4) + 6);
	}

	/** Appends keySize bytes of key derived from the passphrase. */
	public void generateKey(DataBuffer out, String passphrase, int keySize) {
		DataBuffer pass = new DataBuffer();
		PgpUtil.encodePassphrase(pass, passphrase);
		DataBuffer input = new DataBuffer();
		// Simple S2K (type 0) hashes the passphrase alone, without the salt.
		if (type != 0) {
			input.append(salt);
		}
		input.append(pass.getBytes());
		byte[] data = input.getBytes();
		// Iterated: the salt and passphrase repeat until count octets are hashed (at least once).
		long total = type == 3 ? Math.max(getCount(), data.length) : data.length;
		DataBuffer key = new DataBuffer();
		// One digest per round until keySize is reached: 32 bytes of SHA-256 need one round, 48
		// need two.
		for (int round = 0; key.length() < keySize; round++) {
			Digest d = PgpUtil.createDigest(hashAlgorithm);
			// Each further hash context starts with one more zero octet.
			PgpUtil.updateDigest(d, new byte[round], round);
			long left = total;
			while (left > 0) {
				int n = (int) Math.min(left, data.length);
				PgpUtil.updateDigest(d, data, n);
				left -= n;
			}
			PgpUtil.finishDigest(d, key);
		}
		// Only the first keySize bytes are kept; the rest of the last digest is dropped.
		out.append(key.getBytes(), keySize);
	}

	@Override
	public String toString() {
		String[] types = { "Simple", "Salted", "Reserved", "Iterated and Salted" };
		StringBuilder sb = new StringBuilder();
		sb.append(type < types.length ? types[type] : "Unknown (" + type + ")");
		sb.append(", hash ").append(hashAlgorithm);
		if (type != 0) {
			DataBuffer hex = new DataBuffer();
			PgpUtil.appendHex(salt, salt.length, hex);
			sb.append(", salt ").append(hex.asString());
		}
		if (type == 3) {
			sb.append(", count ").append(getCount());
		}
		return sb.toString();
	}
}
