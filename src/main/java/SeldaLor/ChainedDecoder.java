/*
 * Encodes and decodes a constructed value made of two fields in order, a DerDecoder and then an
 * optional Asn1Value, by overriding the field codec of Asn1Value.
 */
package SeldaLor;

class ChainedDecoder extends Asn1Value
{
    DerDecoder first = new DerDecoder();
    Asn1Value second = new Asn1Value();

//#region Constructor

    public ChainedDecoder()
    {
        tag = 48;
        second.setRequired(false);
    }

//#endregion

//#region Methods

    @Override
    public void encode(DerWriter writer) throws WrappedException
    {
        // Both fields go to a separate writer first, so their combined bytes are finished and
        // passed to the outer writer in one write.
        DerWriter dataWriter = new DerWriter();

        first.encode(dataWriter);
        second.encode(dataWriter);
        dataWriter.finish();

        writer.write(dataWriter.toByteArray());
    }

    @Override
    protected int decodeFields(byte[] value, int p)
    {
        p = first.decode(value, p);

        // Decoding stops at the current position once a field is incomplete, so decodeTail runs
        // only after both fields decode fully.
        if (!first.complete) return p;

        p = second.decode(value, p);

        if (!second.complete) return p;

        p = decodeTail(value, p);

        return p;
    }

//#endregion
}
