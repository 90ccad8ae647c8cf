/*
 * Builds a JCA RSA key and cipher on every call from the raw bytes in RsaKey: encrypt uses the
 * modulus and public exponent, decrypt the modulus and private exponent.
 */
package SeldaLor;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import javax.crypto.Cipher;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/** RSA with PKCS #1 v1.5 padding: encrypt with the public key, decrypt with the private one. */
public class RsaEngine {
	private RsaKey key;

	public void setKey(RsaKey key) {
		this.key = key;
	}

	public byte[] encrypt(byte[] data) throws AlgorithmException {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) throws AlgorithmException {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) throws AlgorithmException {
		if (key == null || key.modulus == null) {
			throw new AlgorithmException("No RSA key.");
		}
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			// Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or above still gives
			// a positive modulus.
			BigInteger n = new BigInteger(1, key.modulus);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			if (mode == Cipher.ENCRYPT_MODE) {
				c.init(mode, kf.generatePublic(new RSAPublicKeySpec(n, new BigInteger(1, key.publicExponent))));
			} else {
				c.init(mode, kf.generatePrivate(new RSAPrivateKeySpec(n, new BigInteger(1, key.privateExponent))));
			}
			return c.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			// Provider, key and padding failures, and runtime errors such as a null exponent, all
			// come back as AlgorithmException.
			throw new AlgorithmException("RSA operation failed: " + e.getMessage(), e);
		}
	}
}
