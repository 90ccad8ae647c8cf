package SeldaLor;

/**
 * An attribute reference as scripts write it: "[prefix:]name", "name#" (the values as a collection;
 * in a value expression, their count), "name#n" (the n-th value, 1-based), "*" or "prefix:*" (the
 * whole item). Text after the '#' and its digits is the suffix.
 */
public class AttributeDef {
    /** The name without prefix and without the '#' part. */
    public String name;
    /** The prefix, or null when there is none. */
    public String prefix;
    /** The text after "#" and its digits, or null. */
    public String suffix;
    /** The name with its prefix and without the '#' part: the key of the values. */
    public String alternateName;
    /** "*" or "prefix:*": the reference is to the whole item. */
    public boolean wholeItem;
    /** The reference has a '#': it asks for one value or, with index -1, for the count. */
    public boolean indexed;
    /** The 1-based index of the value; -1 for "name#" (the count). */
    public int index = -1;
    /** "name#": the attribute's values taken as a collection. */
    public boolean isCollection;
    /** A whole-item reference or one value by index: not a plain attribute. */
    public boolean isSpecial;
}
