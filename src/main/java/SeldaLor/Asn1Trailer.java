package SeldaLor;

/** The value that closes a DER structure: an OCTET STRING (tag 4) holding an encoded value. */
class Asn1Trailer extends Asn1Value {
    Asn1Trailer() {
        // A fixed tag: when the element is required, any other tag makes decode throw.
        this.tag = 4;
    }
}
