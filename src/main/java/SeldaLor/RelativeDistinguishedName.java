package SeldaLor;

/** RelativeDistinguishedName ::= SET OF AttributeTypeAndValue (RFC 5280). */
public class RelativeDistinguishedName extends SetOfAttributeValues {
}
