/*
 * DER-encodes an ASN.1 SEQUENCE OF RelativeDistinguishedName, with the SEQUENCE tag set at
 * construction. encode accepts only RelativeDistinguishedName items, encodes them into a separate
 * writer, applies the tag there and then copies the bytes into the caller's writer.
 */
package SeldaLor;

///////////////////////////////////////////////////
// ASN.1 sequence of rdns.
///////////////////////////////////////////////////
class RdnSequence extends BaseSequence {


    ///////////////////////////////////////////////////
    // construction
    // RdnSequence ::= SEQUENCE OF RelativeDistinguishedName
    ///////////////////////////////////////////////////
    public RdnSequence() {
        tag = 0x30;
    }


    ///////////////////////////////////////////////////
    // ASN1
    ///////////////////////////////////////////////////
    @Override
    public void encode(DerWriter der) throws ProtocolException {
        // Items go to a scratch writer first, so a wrong item type at any position throws before
        // anything reaches der.
        DerWriter noder = new DerWriter();

        for (int i = 0; i < items.size(); ++i) {
            if (!(items.get(i) instanceof RelativeDistinguishedName)) {
                throw new ProtocolException(222, "Type validation error in RDNSequence.");
            }

            ((RelativeDistinguishedName) items.get(i)).encode(noder);
        }

        //store in der
        noder.applyTag(tag);
        der.write(noder.toByteArray());
    }


    ///////////////////////////////////////////////////
    // internal
    ///////////////////////////////////////////////////
    @Override
    protected Asn1Value createItem() {
        // Supplies the element type the base sequence creates.
        return new RelativeDistinguishedName();
    }
}
