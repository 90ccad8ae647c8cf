package SeldaLor;

/**
 * DER SET OF encoding, tag 49; every element must be an Asn1Value or encoding fails with code 222.
 */
class SetOfAttributeValues extends BaseSequence {
    public SetOfAttributeValues() {
        tagNumber = 49;
    }

    @Override
    public void encode(DerWriter writer) throws WrappedException {
        DerWriter dw = new DerWriter();

        for (int i = 0; i < elements.size(); ++i) {
            if (!(elements.get(i) instanceof Asn1Value)) {
                throw new WrappedException(222, "Type validation error in SetOfAttributeValues.");
            }

            ((Asn1Value) elements.get(i)).encode(dw);
        }

        dw.writeTag(tagNumber);
        writer.write(dw.toByteArray());
    }

    @Override
    protected Asn1Value createElement() {
        return new Asn1Value();
    }
}
