package SeldaLor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One input, output or data attribute of an operation's info (rsb:info): its name, description,
 * default, where its value comes from, its type and size, its flags and allowed values, and the
 * items of other namespaces given on it.
 */
public class InfoAttribute {
    public String name;
    public String description = "";
    public String defaultValue;
    public String source;
    public String style;
    public String group;
    public String dataType;
    public String other;
    public String alias;
    public String properties;
    public String columnSize;
    public String precision;
    public String scale;
    public String references;
    public String relationships;
    public boolean required;
    public boolean isKey;
    public boolean isReadonly;
    public boolean normalized;
    /**
     * Fields are public and set directly. description starts empty and isNullable true; the rest
     * start null, false or empty.
     */
    public boolean isNullable = true;
    public boolean streamInput;
    public boolean streamOutput;
    /** -1 takes the operation's setting, 1 validates the value, 0 does not. */
    public int validateMode = -1;
    public Vector values = new Vector();
    public Hashtable otherAttributes = new Hashtable();
}
