package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of an OData service as its $metadata (or a feed) describes it: the OData version, the
 * schemas with their entity types and sets, and the entity containers.
 */
public class Feed {
    public double version = 4.0;
    public List<FeedSchema> schemas = new ArrayList<>();
    public List<EntityContainerInfo> containers = new ArrayList<>();

    /** The entity type of that (qualified or simple) name, or null. */
    public EntityType findEntityType(String name) {
        if (name == null) {
            return null;
        }
        for (FeedSchema s : schemas) {
            for (EntityType t : s.entityTypes) {
                // Matches a bare name or one qualified by the schema's namespace; the first schema
                // in list order wins on a clash.
                if (name.equals(t.name) || name.equals(s.namespace + "." + t.name)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The entity set of that name in any container, or null. */
    public EntitySetInfo findEntitySet(String name) {
        for (EntityContainerInfo c : containers) {
            for (EntitySetInfo e : c.entitySets) {
                // Case-insensitive, unlike findEntityType; a null name finds nothing, since
                // equalsIgnoreCase(null) is false.
                if (e.name.equalsIgnoreCase(name)) {
                    return e;
                }
            }
        }
        return null;
    }
}
