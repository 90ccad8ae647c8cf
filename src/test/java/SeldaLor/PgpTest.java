/*
 * Round-trips SecretKeyPacket for an RSA key made once per class and for a fixed Ed25519 key: each
 * is written with toBytes, parsed back with fromBytes and decrypted with a passphrase. Wrong
 * passphrases, a corrupt checksum, a short packet, a foreign tag and version 5 must each fail with
 * PgpException code 122, 110 or 108.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpTest {
	private static RsaKey rsa;

	@BeforeAll
	static void key() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		rsa = new RsaKey();
		// The CRT exponents and coefficient are not copied; the test later checks the u that the
		// packet itself holds.
		rsa.modulus = PgpUtil.toUnsignedBytes(k.getModulus());
		rsa.publicExponent = PgpUtil.toUnsignedBytes(k.getPublicExponent());
		rsa.privateExponent = PgpUtil.toUnsignedBytes(k.getPrivateExponent());
		rsa.primeP = PgpUtil.toUnsignedBytes(k.getPrimeP());
		rsa.primeQ = PgpUtil.toUnsignedBytes(k.getPrimeQ());
	}

	/**
	 * Parses a fresh packet from the written bytes, so every caller gets its own undecrypted copy.
	 */
	private static SecretKeyPacket readBack(SecretKeyPacket written) {
		SecretKeyPacket read = new SecretKeyPacket();
		read.fromBytes(written.toBytes());
		return read;
	}

	@Test
	void rsaSecretKeyWrittenEncryptedAndReadBack() {
		for (int version : new int[] { 4, 3 }) {
			SecretKeyPacket p = new SecretKeyPacket();
			p.setVersion(version);
			// Version 3 keys are encrypted with IDEA and an MD5 key, one CFB resync per MPI.
			p.setSymmetricAlgorithm(version == 3 ? 1 : 9);
			p.setKeyPacket(rsa);
			p.encrypt("secret words");
			SecretKeyPacket read = readBack(p);
			assertFalse(read.isDecrypted());
			assertTrue(read.toString().contains("[Encrypted Data]"));
			// In RFC 4880 an S2K usage of 254 means a SHA-1 check follows. A value other than 0,
			// 254 or 255 is the cipher id itself, here 1 for version 3.
			assertEquals(version == 3 ? 1 : 254, read.getS2kUsage());
			RsaKey k = (RsaKey) read.getKeyPacket("secret words");
			assertArrayEquals(rsa.privateExponent, k.privateExponent);
			assertArrayEquals(rsa.modulus, k.modulus);
			// u = p^-1 mod q for the smaller prime first, as RFC 4880 stores them.
			BigInteger p1 = new BigInteger(1, read.getMpiP()), q1 = new BigInteger(1, read.getMpiQ());
			assertEquals(p1.modInverse(q1), new BigInteger(1, read.getMpiU()));

			PgpException wrong = assertThrows(PgpException.class, () -> readBack(p).decrypt("other words"));
			assertEquals(122, wrong.getCode());
			// Both a wrong and an empty passphrase give code 122, each on its own freshly read
			// copy.
			assertEquals(122, assertThrows(PgpException.class, () -> readBack(p).decrypt("")).getCode());
		}
		SecretKeyPacket v5 = new SecretKeyPacket();
		v5.setKeyPacket(rsa);
		v5.setVersion(5);
		assertEquals(108, assertThrows(PgpException.class, () -> v5.encrypt("x")).getCode());
	}

	@Test
	void unprotectedEdDsaKeyWithChecksum() {
		EcKey ed = new EcKey();
		ed.curveOid = EcKey.ED25519;
		ed.point = Hex.decode("40" + "11".repeat(32));
		ed.rawSecret = Hex.decode("7f" + "22".repeat(31));
		SecretKeyPacket p = new SecretKeyPacket();
		p.setKeyPacket(ed);
		p.encrypt("");
		// An empty passphrase leaves the key unprotected, so S2K usage is 0 and a checksum follows
		// the secret, which the corruption check below relies on.
		assertEquals(0, p.getS2kUsage());
		byte[] bytes = p.toBytes();
		SecretKeyPacket read = new SecretKeyPacket();
		read.fromBytes(bytes);
		assertEquals(22, read.getAlgorithm());
		read.decrypt("");
		// A decrypted EC key shows its secret.
		assertTrue(read.toString().contains("sk: 7F2222"));
		assertArrayEquals(ed.rawSecret, ((EcKey) read.getKeyPacket("")).rawSecret);
		// protecting the read (unprotected) key with a passphrase gives it a cipher
		read.encrypt("pw");
		SecretKeyPacket again = new SecretKeyPacket();
		again.fromBytes(read.toBytes());
		again.decrypt("pw");
		// After decrypt("pw"), getKeyPacket is called with an empty passphrase and still yields
		// the secret.
		assertArrayEquals(ed.rawSecret, ((EcKey) again.getKeyPacket("")).rawSecret);

		// Corrupt: a wrong checksum octet, a truncated packet, another packet tag.
		bytes[bytes.length - 1] ^= 1;
		SecretKeyPacket bad = new SecretKeyPacket();
		bad.fromBytes(bytes);
		assertEquals(122, assertThrows(PgpException.class, () -> bad.decrypt("")).getCode());
		assertEquals(110, assertThrows(PgpException.class, () -> new SecretKeyPacket().fromBytes(java.util.Arrays.copyOf(bytes, 20))).getCode());
		// 0xC6 is a new-format header with tag 6 rather than the secret-key tag 5, and fromBytes
		// rejects it with 110.
		bytes[0] = (byte) 0xC6;
		assertEquals(110, assertThrows(PgpException.class, () -> new SecretKeyPacket().fromBytes(bytes)).getCode());
	}
}
