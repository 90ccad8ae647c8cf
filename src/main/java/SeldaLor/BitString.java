package SeldaLor;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/** A BIT STRING value: its octets and the count of unused bits in the last one. */
public class BitString {
	private final byte[] bytes;
	private final int padBits;

	public BitString(byte[] bytes, int padBits) {
		// Unused bits must be 0 to 7, and an empty string can have none.
		if (padBits < 0 || padBits > 7 || (bytes.length == 0 && padBits != 0)) {
			throw new WrappedException("Invalid count of unused bits: " + padBits);
		}
		// The array is copied in here and out in getBytes, so the value cannot be changed through
		// either array.
		this.bytes = bytes.clone();
		this.padBits = padBits;
	}

	/** The BIT STRING of a DER encoding, or null for null. */
	public static BitString fromBytes(byte[] der) {
		if (der == null) {
			return null;
		}
		try {
			ASN1BitString bits = ASN1BitString.getInstance(ASN1Primitive.fromByteArray(der));
			return new BitString(bits.getBytes(), bits.getPadBits());
		} catch (IOException | IllegalArgumentException e) {
			// Malformed DER, or an element of another type, ends in error 224.
			throw new WrappedException(224, "Not a BIT STRING: " + e.getMessage());
		}
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public int getPadBits() {
		return padBits;
	}

	DERBitString toDer() {
		return new DERBitString(bytes, padBits);
	}
}
