package SeldaLor;

/** An entity set or singleton of a container, with the (qualified) name of its entity type. */
public class EntitySetInfo {
    public String name = "";
    /**
     * Possibly namespace-qualified; compare it with EntityType's namespace and name.
     */
    public String entityType = "";
    public boolean singleton;
}
