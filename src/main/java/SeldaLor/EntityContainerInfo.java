package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/** An entity container of a service: its entity sets and singletons. */
public class EntityContainerInfo {
    public String name = "";
    /**
     * Holds singletons as well; EntitySetInfo.singleton tells them apart.
     */
    public List<EntitySetInfo> entitySets = new ArrayList<>();
}
