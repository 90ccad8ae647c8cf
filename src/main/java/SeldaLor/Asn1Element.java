package SeldaLor;

/** A required element of any tag, kept as its contents. */
public class Asn1Element extends Asn1Value {
}
