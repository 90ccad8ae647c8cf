package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CryptoTest {
	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] seq(int n, int start) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (start + i);
		return b;
	}

	@Test
	void hmacAndDigestsMatchRfcVectors() throws Exception {
		byte[] k = new byte[16];
		Arrays.fill(k, (byte) 0x0b);
		// RFC 2202 test 1; RFC 4231 tests 2 and 6 (a key longer than a block is hashed first).
		assertEquals("9294727a3638bb1c13f48ef8158bfc9d", Hex.toHexString(new Md5Digest(k).compute(ascii("Hi There"))));
		assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
				Hex.toHexString(new Sha512Digest(ascii("Jefe")).compute(ascii("what do ya want for nothing?"))));
		// 131 bytes exceed SHA-512's 128-byte block, which is what forces the key to be hashed
		// first.
		byte[] longKey = new byte[131];
		Arrays.fill(longKey, (byte) 0xaa);
		assertEquals("80b24263c7c1a3ebb71493c1dd7be8b49b46d1f41b4aeec1121b013783f8f3526b56d037e05f2598bd0fd2215d6a1e5295e64f73f63f0aec8b915a985d786598",
				Hex.toHexString(new Sha512Digest(longKey).compute(ascii("Test Using Larger Than Block-Size Key - Hash Key First"))));
		// Without a key: the plain digest (FIPS 180 "abc").
		Sha512Digest plain = new Sha512Digest();
		// Without a key the object still reports the digest's full 512-bit output.
		assertEquals(512, plain.getMacLengthBits());
		assertTrue(Hex.toHexString(plain.compute(ascii("abc"))).startsWith("ddaf35a193617aba"));
		assertThrows(ODataDriverException.class, () -> CryptoFactory.createMac("hmacwhirl"));
		assertThrows(ODataDriverException.class, () -> CryptoFactory.createMac("cmac"));
	}

	@Test
	void tlsPrfs() throws Exception {
		byte[] secret = Hex.decode("9b63232436de25e783fae7d5b7c17e88");
		byte[] seed = org.bouncycastle.util.Arrays.concatenate(ascii("test label"), Hex.decode("a0ba9f936cda311827a6f796ffd5198c"));
		// The published TLS 1.2 PRF (SHA-256) vector, 100 bytes: three whole HMAC blocks and a cut one.
		assertEquals("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff70187347b66",
				Hex.toHexString(TlsPrf.prfSha256(secret, seed, 100)));
		// Twenty bytes are less than one 48-byte SHA-384 HMAC output, so only a cut first block is
		// compared.
		assertEquals("dd9f54599951f73268c521fc0e238be442669708", Hex.toHexString(TlsPrf.prfSha384(secret, seed, 20)));
		// TLS 1.0/1.1: P_MD5 xor P_SHA1 over halves that share the middle byte of an odd-length secret.
		byte[] tls10Seed = org.bouncycastle.util.Arrays.concatenate(ascii("master secret"), seq(16, 0));
		// The secret is 01 02 03 04 05; its halves 01 02 03 and 03 04 05 both hold the middle
		// byte.
		assertEquals("892a493b319071ae758a4dbdeebc2efd10362d5263e3499bca6bfbfb46e3e8c8ebe1eed1944635d7",
				Hex.toHexString(TlsPrf.prfSplitXor(seq(5, 1), tls10Seed, 40)));
		// SSL 3.0 key block: MD5(secret + SHA1('A' + secret + seed)), then 'BB', ...
		assertEquals("0cc7589c02963f3a20f48d6a03b2c5625291e3c786a010147ab99c890a8e5580b0ee45897198fe21",
				Hex.toHexString(TlsPrf.pbeKdf(seq(48, 0), seq(32, 0), 40)));
	}

	@Test
	void fipsModeGoesToTheFipsProviderOrRefuses() {
		// Switching FIPS on is process-wide; the finally sets fipsMode back so later tests run the
		// ordinary path.
		ConnectorInfo.enableFipsCompliance();
		try {
			// The FIPS provider is not on the class path, so the reflective path fails.
			assertThrows(ODataDriverException.class, () -> TlsPrf.prfSha256(new byte[16], new byte[16], 16));
			// The two refusals differ in type, and each assertion pins the one its path throws.
			assertThrows(WrappedException.class, () -> TlsPrf.pbeKdf(new byte[16], new byte[16], 16));
		} finally {
			CryptoSettings.fipsMode = false;
		}
	}

	@Test
	void xteaAndXxtea() {
		byte[] key = Hex.decode("0123456712345678234567893456789a");
		byte[] plain = ascii("TEA-test");
		int[] table = new int[4];
		// The 16-byte key becomes four ints; 32 rounds with a last argument of 1 must match
		// BouncyCastle's XTEA on one 8-byte block.
		XteaCipher2.loadKey(key, table);
		byte[] mine = plain.clone();
		XteaCipher2.encipher(mine, table, 32, 1);
		XTEAEngine bc = new XTEAEngine();
		bc.init(true, new KeyParameter(key));
		byte[] expected = new byte[8];
		bc.processBlock(plain, 0, expected, 0);
		assertArrayEquals(expected, mine);
		XteaCipher2.decipher(mine, table, 32, 1);
		assertArrayEquals(plain, mine);
		// Mode 0 is a variant of its own: different output, but it still inverts.
		byte[] variant = plain.clone();
		XteaCipher2.encipher(variant, table, 32, 0);
		assertFalse(Arrays.equals(expected, variant));
		XteaCipher2.decipher(variant, table, 32, 0);
		assertArrayEquals(plain, variant);

		// XXTEA over four big-endian words (checked against the reference algorithm).
		int[] k = new int[4];
		XteaCipher.toInts(seq(16, 0), k);
		byte[] block = ascii("ABCDEFGHIJKLMNOP");
		XteaCipher.encipher(block, k);
		assertEquals("31ec2f8360626954fbd09a78be5e528d", Hex.toHexString(block));
		XteaCipher.decipher(block, k);
		assertArrayEquals(ascii("ABCDEFGHIJKLMNOP"), block);
	}

	private static byte[] bcEncrypt(BlockCipher mode, boolean pad, byte[] key, byte[] iv, byte[] data) throws Exception {
		BufferedBlockCipher c = pad ? new PaddedBufferedBlockCipher(mode) : new DefaultBufferedBlockCipher(mode);
		c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, out, 0);
		c.doFinal(out, n);
		return out;
	}

	@Test
	void twofishStreamsDecryptWhatAStandardTwofishEncrypts() throws Exception {
		int[] sub = new int[40];
		int[] box = new int[1024];
		// Twofish keys into 40 round subkeys and four key-dependent 256-entry S-boxes, 4 x 256 =
		// 1024 words.
		XteaCore.expandKey(new byte[16], sub, box);
		byte[] zero = new byte[16];
		XteaCore.encryptBlock(zero, sub, box);
		// Twofish's published vector: zero key, zero block.
		assertEquals("9f589f5cf6122c32b6bfec2f2ae8c35a", Hex.toHexString(zero));

		byte[] key = seq(32, 7);
		byte[] iv = seq(16, 100);
		// The text is 42 bytes, which PKCS7 pads to 48, three 16-byte blocks.
		byte[] text = ascii("Forty-one bytes of text cross three blocks");
		byte[] cbc = bcEncrypt(CBCBlockCipher.newInstance(new TwofishEngine()), true, key, iv, text);
		// CBC with PKCS7, fed in two pieces so that a block is split between calls.
		DecryptingInputStream d = new DecryptingInputStream(key, iv, 1, 2, 16);
		// Twenty bytes are one whole block and four bytes of the second.
		byte[] first = d.transform(cbc, 0, 20);
		byte[] rest = d.transformFinal(cbc, 20, cbc.length - 20);
		assertArrayEquals(text, org.bouncycastle.util.Arrays.concatenate(first, rest));
		// CFB runs the block function forwards, which XteaStreamCipher picks for modes 3 and 4.
		byte[] cfb = bcEncrypt(CFBBlockCipher.newInstance(new TwofishEngine(), 128), false, key, iv, seq(32, 0));
		XteaStreamCipher x = new XteaStreamCipher(key, iv, 4, 1, 16);
		assertArrayEquals(seq(32, 0), x.transformFinal(cfb, 0, cfb.length));

		// Corrupt input: a length that is not whole blocks, and padding that does not check out.
		assertThrows(WrappedException.class, () -> new DecryptingInputStream(key, iv, 1, 2, 16).transformFinal(cbc, 0, 20));
		byte[] bad = cbc.clone();
		// Index 48 - 17 = 31 is the last byte of the second ciphertext block; in CBC the flip
		// lands on the last plaintext byte, the pad length.
		bad[bad.length - 17] ^= 0x55;
		WrappedException e = assertThrows(WrappedException.class, () -> new DecryptingInputStream(key, iv, 1, 2, 16).transformFinal(bad, 0, bad.length));
		assertTrue(e.getMessage().contains("Padding"));
		// The constructor refuses a five-byte key, and below a last argument of 8 in place of 16.
		assertThrows(WrappedException.class, () -> new XteaStreamCipher(new byte[5], iv, 4, 1, 16));
		assertThrows(WrappedException.class, () -> new XteaStreamCipher(key, iv, 4, 1, 8));
	}

	@Test
	void cipherStreamsAndKeysKeepTheirLengths() throws Exception {
		byte[] key = seq(32, 7), iv = seq(16, 100), text = seq(37, 0);
		// 37 bytes are two blocks and five bytes; CFB and OFB must give back exactly 37, with no
		// padding.
		byte[] cfb = bcEncrypt(CFBBlockCipher.newInstance(new TwofishEngine(), 128), false, key, iv, text);
		assertArrayEquals(text, new XteaStreamCipher(key, iv, 4, 1, 16).transformFinal(cfb, 0, cfb.length));
		byte[] ofb = bcEncrypt(new OFBBlockCipher(new TwofishEngine(), 128), false, key, iv, text);
		assertArrayEquals(text, new XteaStreamCipher(key, iv, 3, 1, 16).transformFinal(ofb, 0, ofb.length));

		// An Ed25519 secret starting with a zero octet, which its MPI drops, comes back 32 octets long.
		EcKey ed = new EcKey();
		ed.curveOid = EcKey.ED25519;
		ed.point = Hex.decode("40" + "11".repeat(32));
		ed.rawSecret = Hex.decode("00" + "22".repeat(31));
		SecretKeyPacket p = new SecretKeyPacket();
		p.setKeyPacket(ed);
		p.encrypt("");
		SecretKeyPacket read = new SecretKeyPacket();
		read.fromBytes(p.toBytes());
		assertArrayEquals(ed.rawSecret, ((EcKey) read.getKeyPacket("")).rawSecret);
	}

	@Test
	void keystreamStreams() throws Exception {
		// RFC 8439 2.4.2: ChaCha20, key 00..1f, nonce 00 00 00 00 00 00 00 4a 00 00 00 00, counter 1.
		byte[] key = seq(32, 0);
		byte[] nonce = Hex.decode("000000000000004a00000000");
		byte[] text = ascii("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, sunscreen would be it.");
		BlockCipherStream2 chacha = new BlockCipherStream2(nonce, key, 2, 1, 1L);
		byte[] cipher = chacha.transformFinal(text, 0, text.length);
		assertEquals(text.length, cipher.length);
		assertTrue(Hex.toHexString(cipher).startsWith("6e2e359a2568f98041ba0728dd0d6981"));
		// With a 12-byte nonce the block counter is 32 bits wide, so 2^32 is out of range.
		assertThrows(WrappedException.class, () -> new BlockCipherStream2(nonce, key, 2, 1, 1L << 32));

		// Salsa20 / ChaCha with 8-byte nonce and 64-bit counter: a round trip, and the counter
		// starts the keystream at that block.
		byte[] nonce8 = seq(8, 9);
		byte[] data = seq(150, 3);
		for (int variant = 0; variant < 2; variant++) {
			// 150 bytes are two whole 64-byte keystream blocks and 22 bytes of a third.
			byte[] enc = new BlockCipherStream(key, nonce8, 2, 1, 0L, 20, variant).transformFinal(data, 0, data.length);
			assertArrayEquals(data, new BlockCipherStream(key, nonce8, 2, 1, 0L, 20, variant).transformFinal(enc, 0, enc.length));
			// Counter 1 starts at the second 64-byte block, so it must match ciphertext bytes 64
			// to 127.
			byte[] fromOne = new BlockCipherStream(key, nonce8, 2, 1, 1L, 20, variant).transformFinal(data, 64, 64);
			assertArrayEquals(Arrays.copyOfRange(enc, 64, 128), fromOne);
		}
		// The loop covers variants 0 and 1; 7 is refused.
		assertThrows(ODataDriverException.class, () -> new BlockCipherStream(key, nonce8, 2, 1, 0L, 20, 7));
	}

	@Test
	void algorithmNames() {
		AlgorithmStream s = new AlgorithmStream(null, null);
		s.buffer.set("aes256-gcm");
		assertTrue(s.isAes() && s.isAesGcm());
		// AES128 and aes256-gcm both count as AES, so case does not matter to isAes.
		s.buffer.set("AES128");
		assertTrue(s.isAes());
		assertFalse(s.isAesGcm());
		s.buffer.set("3DES");
		assertFalse(s.isAes());
	}
}
