package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** An entity type of a service: its key names, properties and navigation properties. */
public class EntityType {
    public String name = "";
    public String namespace = "";
    /**
     * Null when there is no base type, unlike the other strings, which start empty.
     */
    public String baseType;
    public List<String> keys = new ArrayList<>();
    public List<ODataProperty> properties = new ArrayList<>();
    public List<NavigationProperty> navigationProperties = new ArrayList<>();
}
