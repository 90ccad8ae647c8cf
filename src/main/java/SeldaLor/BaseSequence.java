package SeldaLor;

import java.util.Vector;

/** A SEQUENCE OF or SET OF: any number of elements of one kind. */
public class BaseSequence extends Asn1Value {
	protected Vector items = new Vector();
	/** The same list as items. */
	protected Vector elements = items;

	public BaseSequence() {
		tag = 0x30;
	}

	/** A new element for decoding. */
	protected Asn1Value createItem() {
		return createElement();
	}

	protected Asn1Value createElement() {
		return new Asn1Value();
	}

	@Override
	public void encode(DerWriter writer) {
		DerWriter content = new DerWriter();
		for (int i = 0; i < items.size(); i++) {
			((Asn1Value) items.get(i)).encode(content);
		}
		// The contents are encoded first, so the tag and length can wrap their full size.
		content.wrapWithTag(tag);
		writer.write(content.toByteArray());
	}

	@Override
	protected int decodeFields(byte[] buffer, int start) {
		items.clear();
		int p = start;
		// Elements are decoded up to the end of the buffer, so the buffer must end where this
		// sequence's contents end.
		while (p < buffer.length) {
			Asn1Value item = createItem();
			p = item.decode(buffer, p);
			// A truncated element ends decoding with error 224; no partial item is added.
			if (!item.decoded) {
				throw new WrappedException(224, "Truncated element in a sequence with tag 0x" + Integer.toHexString(tag) + ".");
			}
			items.add(item);
		}
		setPresent(true);
		return finishDecoding(buffer, p);
	}
}
