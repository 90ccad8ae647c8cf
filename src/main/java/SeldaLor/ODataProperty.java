package SeldaLor;

import java.util.Hashtable;

/** One property of an OData entry as it is written: name, EDM type, value, and the children of a complex value. */
public class ODataProperty {
    public String name = "";
    /**
     * Edm.String unless the second constructor or a caller sets another type.
     */
    public String type = "Edm.String";
    public String value;
    /** The name written instead of name in JSON, when set. */
    public String alias;
    /** A key property, left out of update bodies. */
    public boolean key;
    /** The value is written as it is (already formatted markup or JSON). */
    public boolean raw;
    public boolean isEnum;
    /**
     * The properties of a complex value, by name; the default constructor leaves it null.
     */
    public Hashtable<String, ODataProperty> children;

    public ODataProperty() {
    }

    public ODataProperty(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
