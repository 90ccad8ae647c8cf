package SeldaLor;

/** The identifying first part of a DER structure: an OBJECT IDENTIFIER (tag 6). */
class Asn1Header extends Asn1Value {
    Asn1Header() {
        // A fixed tag: when the element is required, any other tag makes decode throw.
        this.tag = 6;
    }
}
