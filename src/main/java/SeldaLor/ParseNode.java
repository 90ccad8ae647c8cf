package SeldaLor;

import java.util.Vector;

/**
 * A node of a parsed script: where it stands in the source (for error messages), its type (the
 * element's name), its
 * parent, its next sibling and its child items.
 */
public class ParseNode {
    /**
     * A raw Vector, so items other than ParseNodes may sit among the children; add allows for
     * that.
     */
    public Vector items = new Vector();
    private ParseNode parent;
    private ParseNode next;
    private String type;
    private int line;
    private int column;

    public ParseNode() {
    }

    public ParseNode(String type, int line, int column) {
        this.type = type;
        this.line = line;
        this.column = column;
    }

    /** Adds a child node after the last one and links it to this node and its previous sibling. */
    public void add(ParseNode child) {
        // Only a ParseNode can take a next link. When the last item is something else, the new
        // child gets no previous sibling linked to it.
        if (!items.isEmpty() && items.lastElement() instanceof ParseNode) {
            ((ParseNode) items.lastElement()).next = child;
        }
        // The parent is set on every add. A node added to two parents keeps the second one.
        child.parent = this;
        items.addElement(child);
    }

    public ParseNode getParent() {
        return parent;
    }

    public ParseNode getNext() {
        return next;
    }

    /** The name of the element the node stands for. */
    public String getType() {
        return type;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String toString() {
        // Position only, for use in error messages.
        return "line " + line + ", column " + column;
    }
}
