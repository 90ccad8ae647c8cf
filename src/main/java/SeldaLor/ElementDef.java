package SeldaLor;

import java.util.Vector;

/**
 * One element of a record grammar: name, usage ('M' mandatory, 'C' conditional), length range and
 * data type, or, for a composite, its component elements.
 */
class ElementDef
{
    private String name;
    /**
     * Conditional unless set; any usage other than M counts as not mandatory.
     */
    private char usage = 'C';
    private int minLength = 0;
    /**
     * 0 until set. ElementDescriptor treats a maximum of 0 as unchecked.
     */
    private int maxLength = 0;
    private String dataType = "";
    /**
     * Components keep the order in which they were added.
     */
    private final Vector<ElementDef> elements = new Vector<ElementDef>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public char getUsage() { return usage; }
    /**
     * The usage is stored upper-cased, so 'm' also makes the element mandatory.
     */
    public void setUsage(char usage) { this.usage = Character.toUpperCase(usage); }
    public boolean isMandatory() { return usage == 'M'; }

    public int getMinLength() { return minLength; }
    public void setMinLength(int minLength) { this.minLength = minLength; }

    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }

    /** Adds a component; an element with components is a composite. */
    public void addElement(ElementDef element) { elements.add(element); }
    public Vector<ElementDef> getElements() { return elements; }
    public boolean isComposite() { return !elements.isEmpty(); }
}
