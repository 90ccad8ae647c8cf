package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** One schema of a service's metadata: its namespace, entity types, and its entity sets with their types. */
public class FeedSchema {
    public String namespace = "";
    public List<EntityType> entityTypes = new ArrayList<>();
    public List<EntitySet> entitySets = new ArrayList<>();

    public String getNamespace() {
        return namespace;
    }
}
