/*
 * DER-encodes a SET OF attribute values. Each element is encoded into its own writer, the
 * encodings are sorted and joined, the tag is written, and the result goes to the caller's writer.
 * Only Asn1Value elements are accepted, and createElement supplies new ones.
 */
package SeldaLor;

class SetOfAttributeValues extends BaseSequence {
    public SetOfAttributeValues() {
        tag = 49;
    }

    @Override
    public void encode(DerWriter writer) throws WrappedException {
        DerWriter dw = new DerWriter();
        java.util.List<byte[]> encodings = new java.util.ArrayList<>();

        for (int i = 0; i < elements.size(); ++i) {
            // Any element that is not an Asn1Value stops encoding with error 222 before anything
            // is written to the caller's writer.
            if (!(elements.get(i) instanceof Asn1Value)) {
                throw new WrappedException(222, "Type validation error in SetOfAttributeValues.");
            }

            // A separate writer per element yields one byte array per member, so the arrays can be
            // sorted as units.
            DerWriter one = new DerWriter();
            ((Asn1Value) elements.get(i)).encode(one);
            encodings.add(one.toByteArray());
        }

        // DER (X.690 11.6) puts the members of a SET OF in ascending order of their encodings.
        encodings.sort(DerWriter::compareEncodings);
        for (byte[] encoding : encodings) {
            dw.write(encoding);
        }
        dw.writeTag(tag);
        writer.write(dw.toByteArray());
    }

    @Override
    protected Asn1Value createElement() {
        return new Asn1Value();
    }
}
