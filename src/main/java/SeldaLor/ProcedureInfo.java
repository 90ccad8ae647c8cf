package SeldaLor;

import java.util.TreeMap;

/** A stored procedure of the connection (a .RSB script of its schema): its name and its rsb:info attributes. */
public class ProcedureInfo {
    private final String name;
    private final TreeMap<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ProcedureInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /** The attribute ("other:returnscollection", "description"), or null. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
