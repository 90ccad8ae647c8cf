package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * An element (or a text run, named "#text") of a script as InfoReader reads it: its prefix, local
 * name, attributes in order ({qualified name, value}), children and its source text.
 */
public class ScriptNode extends ParseNode {
    public String prefix = "";
    public String name;
    public final List<String[]> attributes = new ArrayList<>();
    public final List<ScriptNode> children = new ArrayList<>();
    public String text;
    /** The element's text in the source, from its start tag to its end tag. */
    public String source = "";
    public boolean selfClosing;
    ScriptNode parentNode;

    public ScriptNode(String qualifiedName, int line, int column) {
        super(qualifiedName.substring(qualifiedName.indexOf(':') + 1), line, column);
        int colon = qualifiedName.indexOf(':');
        if (colon >= 0) {
            prefix = qualifiedName.substring(0, colon);
        }
        name = qualifiedName.substring(colon + 1);
    }

    public String getQualifiedName() {
        return prefix.isEmpty() ? name : prefix + ":" + name;
    }

    public boolean isText() {
        return name.equals("#text");
    }

    /** The value of the attribute, matched by qualified or local name without regard to case; null when absent. */
    public String get(String attr) {
        for (String[] a : attributes) {
            if (a[0].equalsIgnoreCase(attr)) {
                return a[1];
            }
        }
        for (String[] a : attributes) {
            int colon = a[0].indexOf(':');
            if (colon >= 0 && a[0].substring(colon + 1).equalsIgnoreCase(attr)) {
                return a[1];
            }
        }
        return null;
    }

    /** The first element with that local name, this one or below it, or null. */
    public ScriptNode find(String localName) {
        if (name.equalsIgnoreCase(localName)) {
            return this;
        }
        for (ScriptNode c : children) {
            ScriptNode f = c.find(localName);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public String describe() {
        return "<" + getQualifiedName() + "> at " + super.toString();
    }
}
