package SeldaLor;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * A tagged record (X.690): the identifier carries the tag class (the mode, for example 192 =
 * 0xC0 PRIVATE) and the type id as tag number; the contents are a SEQUENCE of numbered fields,
 * each explicitly tagged [n]. Field values are INTEGER, UTF8String or BIT STRING; a table field is
 * a SEQUENCE of SEQUENCE { key, value } UTF8String pairs.
 */
public abstract class KeyParamsBase {
	private int typeId;
	private int mode;
	private final Map<Integer, ASN1Encodable> fields = new TreeMap<>();

	/** The tag number for a type id. */
	protected int encodeTypeId(long id) {
		// Tag numbers are limited to 0..Integer.MAX_VALUE.
		if (id < 0 || id > Integer.MAX_VALUE) {
			throw new WrappedException(222, "Invalid type id: " + id);
		}
		return (int) id;
	}

	protected int createInteger(long id) {
		return encodeTypeId(id);
	}

	protected void setTypeId(int tagNumber) {
		typeId = tagNumber;
	}

	protected void addComponent(int tagNumber) {
		setTypeId(tagNumber);
	}

	/** The tag class octet bits: 0 UNIVERSAL, 64 APPLICATION, 128 CONTEXT, 192 PRIVATE. */
	protected void setMode(int tagClass) {
		// Only the two class bits (0xC0) may be set: 0, 64, 128 or 192.
		if ((tagClass & ~0xC0) != 0) {
			throw new WrappedException(222, "Invalid tag class: " + tagClass);
		}
		mode = tagClass;
	}

	protected void setKeySize(int tagClass) {
		setMode(tagClass);
	}

	public int getTypeId() {
		return typeId;
	}

	public int getMode() {
		return mode;
	}

	/** The DER encoding of field n, or null when it is not set. */
	protected byte[] getField(int n) {
		ASN1Encodable value = fields.get(n);
		try {
			// This is the encoding of the value alone, without its [n] wrapper.
			return value == null ? null : value.toASN1Primitive().getEncoded();
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	protected byte[] getComponent(int n) {
		return getField(n);
	}

	protected void setField(Object value, int n) {
		if (value == null) {
			// A null value removes the field, so it is left out of the encoding.
			fields.remove(n);
		} else {
			fields.put(n, (ASN1Encodable) value);
		}
	}

	protected void setBitField(BitString bits, int n) {
		setField(bits == null ? null : bits.toDer(), n);
	}

	protected Object encodeString(String s) {
		return s == null ? null : new DERUTF8String(s);
	}

	protected Object encodeLong(long v) {
		return new ASN1Integer(v);
	}

	protected Object encodeInt(int v) {
		return new ASN1Integer(v);
	}

	/** The INTEGER of a field's encoding, or def when the field is not set. */
	protected long toLong(Object der, long def) {
		if (der == null) {
			return def;
		}
		BigInteger v = ASN1Integer.getInstance(parse((byte[]) der)).getValue();
		// Values that need more than 63 bits do not fit a signed long and are refused instead of
		// being truncated.
		if (v.bitLength() > 63) {
			throw new WrappedException(224, "Integer field out of range: " + v);
		}
		return v.longValue();
	}

	protected int toInt(Object der, int def) {
		long v = toLong(der, def);
		if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
			throw new WrappedException(224, "Integer field out of range: " + v);
		}
		return (int) v;
	}

	/** The key/value pairs of a table field; an empty table when the field is not set. */
	protected Hashtable toTable(Object der) {
		Hashtable<String, String> table = new Hashtable<>();
		if (der == null) {
			return table;
		}
		for (ASN1Encodable pair : ASN1Sequence.getInstance(parse((byte[]) der))) {
			ASN1Sequence kv = ASN1Sequence.getInstance(pair);
			if (kv.size() != 2) {
				throw new WrappedException(224, "A table entry needs a key and a value.");
			}
			// A later duplicate key replaces the earlier one.
			table.put(((ASN1String) kv.getObjectAt(0)).getString(), ((ASN1String) kv.getObjectAt(1)).getString());
		}
		return table;
	}

	/** The record as DER. */
	public byte[] toByteArray() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The TreeMap gives the fields in ascending tag order, so equal records always encode to
		// the same bytes.
		for (Map.Entry<Integer, ASN1Encodable> e : fields.entrySet()) {
			v.add(new DERTaggedObject(true, e.getKey(), e.getValue()));
		}
		try {
			// Explicit tagging sets the constructed bit: class 192 with type 5 gives the
			// identifier octet 0xC0 | 0x20 | 5 = 0xE5.
			return new DERTaggedObject(true, mode, typeId, new DERSequence(v)).getEncoded();
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	/** Reads the fields of a record of this type and mode. */
	public void fromBytes(byte[] der) {
		ASN1Primitive p = parse(der);
		if (!(p instanceof ASN1TaggedObject)) {
			throw new WrappedException(223, "Not a tagged record.");
		}
		ASN1TaggedObject record = (ASN1TaggedObject) p;
		// Class and type are checked before any field is cleared, so a record of another type
		// leaves the fields as they were.
		if (record.getTagClass() != mode || record.getTagNo() != typeId) {
			throw new WrappedException(223, "Record type " + record.getTagNo() + " (class " + record.getTagClass()
					+ ") where type " + typeId + " (class " + mode + ") was expected.");
		}
		try {
			fields.clear();
			for (ASN1Encodable f : ASN1Sequence.getInstance(record.getExplicitBaseObject())) {
				ASN1TaggedObject field = ASN1TaggedObject.getInstance(f);
				fields.put(field.getTagNo(), field.getExplicitBaseObject());
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new WrappedException(224, "Invalid record fields: " + e.getMessage());
		}
	}

	private static ASN1Primitive parse(byte[] der) {
		try {
			return ASN1Primitive.fromByteArray(der);
		} catch (IOException | IllegalArgumentException e) {
			throw new WrappedException(224, "Invalid DER: " + e.getMessage());
		}
	}
}
