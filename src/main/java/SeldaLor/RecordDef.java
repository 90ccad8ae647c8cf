package SeldaLor;

import java.util.Vector;

/** The grammar of one segment (record): its tag and its elements in order. */
class RecordDef
{
    private final String name;
    /**
     * Holds elements in grammar order, with BOTSID first when the grammar has one.
     */
    private final Vector<ElementDef> elements = new Vector<ElementDef>();

    public RecordDef(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addElement(ElementDef element)
    {
        elements.add(element);
    }

    /**
     * The data elements of the segment. The grammars start each record with a BOTSID element
     * that stands for the tag itself; it is not a data element and is left out here.
     */
    public Vector<ElementDef> getDataElements()
    {
        // Works on a copy, so the stored elements keep BOTSID.
        Vector<ElementDef> data = new Vector<ElementDef>(elements);
        // Only a leading BOTSID is dropped, matched without case. A record with no elements gives
        // an empty list.
        if (!data.isEmpty() && "BOTSID".equalsIgnoreCase(data.get(0).getName()))
        {
            data.remove(0);
        }
        return data;
    }
}
