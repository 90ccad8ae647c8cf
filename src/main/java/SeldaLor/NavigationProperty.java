package SeldaLor;

/** A navigation property of an entity type: its name, its target type, and whether it leads to a collection. */
public class NavigationProperty {
    public String name = "";
    public String targetType = "";
    public boolean isCollection;
}
