package SeldaLor;

/** A navigation property of an entity type: its name, its target type, and whether it leads to a collection. */
public class NavigationProperty {
    public String name = "";
    public String targetType = "";
    /**
     * The fields start as empty strings or false, never null.
     */
    public boolean isCollection;
    /** The association (2.0 and 3.0) and the role at its far end, which give the multiplicity. */
    public String relationship = "";
    public String toRole = "";
}
