/*
 * Keeps the fields of an OpenPGP public-key packet body and turns them into bytes, back from
 * bytes, and to and from key objects. Getters call ensureDecoded and setters markModified, both
 * from PgpPacket. The public values live in one list of MPIs whose length publicMpiCount fixes by
 * algorithm number; encodeBody and decodeBody walk the fields in the same order, and
 * buildKeyPacket and setKeyPacket map that list to the fields of RsaKey, DsaKey, ElGamalKey or
 * EcKey.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A public-key packet body (RFC 4880 5.5.2): version 3 or 4, creation time, (version 3: days of
 * validity), algorithm and the public values: RSA n, e; DSA p, q, g, y; ElGamal p, g, y; ECDSA
 * and EdDSA curve OID and point; ECDH also the KDF parameters (RFC 6637). The RSA primes p and q
 * of a secret key are kept here too (mpiP, mpiQ).
 */
public abstract class KeyPacket extends PgpPacket {
	private int version = 4;
	/**
	 * Defaults to the current time in whole seconds since the epoch.
	 */
	private long creationTime = System.currentTimeMillis() / 1000;
	/**
	 * Only read and written when the version is 3.
	 */
	private int validDays;
	/**
	 * Defaults to 1, which buildKeyPacket builds as an RsaKey.
	 */
	private int algorithm = 1;
	/**
	 * Public values in wire order: two for algorithms 1 to 3, four for 17, three for 16, one point
	 * for 18, 19 and 22.
	 */
	private final List<DataBuffer> publicMpis = new ArrayList<>();
	/**
	 * curveOid is used for algorithms 18, 19 and 22; kdfParams, below, only for 18.
	 */
	private byte[] curveOid;
	private byte[] kdfParams;

	/**
	 * Neither encodeBody nor decodeBody reads or writes these.
	 */
	protected DataBuffer mpiP = new DataBuffer();
	protected DataBuffer mpiQ = new DataBuffer();

	/** Text that toString builds. */
	protected DataBuffer parser = new DataBuffer();

	public int getVersion() {
		ensureDecoded();
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
		markModified();
	}

	public long getCreationTime() {
		ensureDecoded();
		return creationTime;
	}

	public void setCreationTime(long seconds) {
		creationTime = seconds;
		markModified();
	}

	public int getAlgorithm() {
		ensureDecoded();
		return algorithm;
	}

	public void setAlgorithm(int algorithm) {
		// Marks the packet modified only when the number actually changes.
		if (this.algorithm != algorithm) {
			this.algorithm = algorithm;
			markModified();
		}
	}

	private byte[] publicMpi(int i) {
		ensureDecoded();
		// An index past the list gives an empty array: getMpiE on an EC key, which has one value,
		// returns zero bytes.
		return i < publicMpis.size() ? publicMpis.get(i).getBytes() : new byte[0];
	}

	/**
	 * Positions 0 and 1 are read whatever the algorithm, so for a DSA key these give p and q.
	 */
	public byte[] getMpiN() {
		return publicMpi(0);
	}

	public byte[] getMpiE() {
		return publicMpi(1);
	}

	public byte[] getMpiP() {
		ensureDecoded();
		return mpiP.getBytes();
	}

	public int getMpiPLength() {
		ensureDecoded();
		return mpiP.length();
	}

	public void setMpiP(byte[] data, int len) {
		mpiP.set(data, len);
		markModified();
	}

	public byte[] getMpiQ() {
		ensureDecoded();
		return mpiQ.getBytes();
	}

	public int getMpiQLength() {
		ensureDecoded();
		return mpiQ.length();
	}

	public void setMpiQ(byte[] data, int len) {
		mpiQ.set(data, len);
		markModified();
	}

	private static int publicMpiCount(int algorithm) {
		switch (algorithm) {
		case 1: case 2: case 3: return 2;
		case 16: return 3;
		case 17: return 4;
		case 18: case 19: case 22: return 1;
		default: throw new PgpException(109, "Unsupported public-key algorithm: " + PgpUtil.getPublicKeyAlgorithmName(algorithm));
		}
	}

	/** The public key as a key object: RsaKey, DsaKey, ElGamalKey or EcKey. */
	public Object buildKeyPacket() {
		ensureDecoded();
		switch (algorithm) {
		case 1: case 2: case 3: {
			RsaKey k = new RsaKey();
			k.modulus = publicMpi(0);
			k.publicExponent = publicMpi(1);
			return k;
		}
		case 17: {
			DsaKey k = new DsaKey();
			k.p = publicMpi(0);
			k.q = publicMpi(1);
			k.g = publicMpi(2);
			k.y = publicMpi(3);
			return k;
		}
		case 16: {
			ElGamalKey k = new ElGamalKey();
			k.p = publicMpi(0);
			k.g = publicMpi(1);
			k.y = publicMpi(2);
			return k;
		}
		case 18: case 19: case 22: {
			EcKey k = new EcKey();
			k.curveOid = curveOid.clone();
			k.point = publicMpi(0);
			k.kdfParams = kdfParams == null ? null : kdfParams.clone();
			return k;
		}
		default:
			throw new PgpException(109, "Unsupported public-key algorithm: " + PgpUtil.getPublicKeyAlgorithmName(algorithm));
		}
	}

	/** Takes the public values and the algorithm of a key object. */
	public void setKeyPacket(Object key) {
		ensureDecoded();
		List<byte[]> values = new ArrayList<>();
		// Cleared first so that a non-EC key keeps no curve or KDF data from an earlier EC key.
		curveOid = null;
		kdfParams = null;
		if (key instanceof RsaKey) {
			RsaKey k = (RsaKey) key;
			values.add(k.modulus);
			values.add(k.publicExponent);
			algorithm = 1;
		} else if (key instanceof DsaKey) {
			DsaKey k = (DsaKey) key;
			values.add(k.p);
			values.add(k.q);
			values.add(k.g);
			values.add(k.y);
			algorithm = 17;
		} else if (key instanceof ElGamalKey) {
			ElGamalKey k = (ElGamalKey) key;
			values.add(k.p);
			values.add(k.g);
			values.add(k.y);
			algorithm = 16;
		} else if (key instanceof EcKey) {
			EcKey k = (EcKey) key;
			curveOid = k.curveOid.clone();
			kdfParams = k.kdfParams == null ? null : k.kdfParams.clone();
			values.add(k.point);
			// EdDSA keys get 22; otherwise KDF parameters mark ECDH (18) and their absence ECDSA
			// (19).
			algorithm = k.isEdDsa() ? 22 : kdfParams != null ? 18 : 19;
		} else {
			throw new PgpException(109, "Unsupported key object: " + (key == null ? "null" : key.getClass().getSimpleName()));
		}
		// The old values are dropped only after the key type has been accepted.
		publicMpis.clear();
		for (byte[] v : values) {
			publicMpis.add(new DataBuffer(v));
		}
		markModified();
	}

	@Override
	protected void encodeBody(DataBuffer out) throws PgpException {
		writeInt(out, version, 1);
		// The cast keeps the low 32 bits, which decodeBody reads back unsigned.
		writeInt(out, (int) creationTime, 4);
		if (version == 3) {
			writeInt(out, validDays, 2);
		}
		writeInt(out, algorithm, 1);
		if (algorithm == 18 || algorithm == 19 || algorithm == 22) {
			// A one-byte length, then the curve OID, come before the MPIs.
			writeInt(out, curveOid.length, 1);
			out.append(curveOid);
		}
		int count = publicMpiCount(algorithm);
		// E.g. setAlgorithm(17) on a packet holding RSA's two values leaves 2 against the required
		// 4, so encoding fails with 110.
		if (publicMpis.size() != count) {
			throw new PgpException(110, "The public key has no value for " + PgpUtil.getPublicKeyAlgorithmName(algorithm) + ".");
		}
		for (DataBuffer mpi : publicMpis) {
			writeMpi(out, mpi.getBytes(), mpi.length());
		}
		// ECDH's KDF parameters follow the point, with a one-byte length.
		if (algorithm == 18) {
			writeInt(out, kdfParams.length, 1);
			out.append(kdfParams);
		}
	}

	@Override
	protected void decodeBody() throws PgpException {
		version = readInt(1);
		if (version != 3 && version != 4) {
			throw new PgpException(108, "Unsupported key packet version " + version + ".");
		}
		// The mask reads the four bytes unsigned: an int of -1 becomes 4294967295 rather than a
		// negative time.
		creationTime = readInt(4) & 0xFFFFFFFFL;
		if (version == 3) {
			validDays = readInt(2);
		}
		algorithm = readInt(1);
		if (algorithm == 18 || algorithm == 19 || algorithm == 22) {
			DataBuffer oid = new DataBuffer();
			readBytes(oid, readInt(1));
			curveOid = oid.getBytes();
		}
		publicMpis.clear();
		// An unknown algorithm throws in publicMpiCount before any MPI is read.
		for (int i = publicMpiCount(algorithm); i > 0; i--) {
			DataBuffer mpi = new DataBuffer();
			readMpi(mpi);
			publicMpis.add(mpi);
		}
		if (algorithm == 18) {
			DataBuffer kdf = new DataBuffer();
			readBytes(kdf, readInt(1));
			kdfParams = kdf.getBytes();
		}
	}

	@Override
	public String toString() {
		ensureDecoded();
		parser.clear();
		parser.append("Key Packet (tag ");
		parser.append(getTag());
		parser.append(")\r\n\tVersion: ");
		parser.append(version);
		parser.append("\r\n\tCreated: ");
		parser.append(Long.toString(creationTime));
		parser.append("\r\n\tAlgorithm: ");
		parser.append(PgpUtil.getPublicKeyAlgorithmName(algorithm));
		for (int i = 0; i < publicMpis.size(); i++) {
			parser.append("\r\n\tMPI " + i + ": ");
			PgpUtil.appendHex(publicMpis.get(i).getBytes(), publicMpis.get(i).length(), parser);
		}
		return parser.asString();
	}
}
