package SeldaLor;

import java.security.MessageDigest;

/** A running hash of an OpenPGP hash algorithm; see PgpUtil.createDigest. */
public class Digest {
	final MessageDigest digest;

	/**
	 * The constructor is package-private and uses the MessageDigest as given.
	 */
	Digest(MessageDigest digest) {
		this.digest = digest;
	}
}
