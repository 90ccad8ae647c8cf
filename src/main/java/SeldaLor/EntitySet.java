package SeldaLor;

/** An entity set of a schema with its resolved entity type; parentIsSingle marks a singleton. */
public class EntitySet {
    public String name = "";
    public EntityType entityType = new EntityType();
    public boolean parentIsSingle;
}
