package SeldaLor;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Reads one feed (FeedURL) into a service model of a single entity set: the set is named after
 * the last segment of the feed's URL, and its type has the properties of the feed's entries.
 */
public class FeedReader extends ResponseListener {
    private Row feed;
    private final LinkedHashSet<String> names = new LinkedHashSet<>();

    public FeedReader(Context context) {
        super(context);
    }

    public void parse(String body) throws InfoException {
        // Collects entry property names in first-seen order, skipping odata: and meta: values.
        Context collector = new RequestContext(null, null, r -> {
            for (Object n : r.getParams().names()) {
                String name = (String) n;
                if (!name.startsWith("odata:") && !name.startsWith("meta:")) {
                    names.add(name);
                }
            }
        });
        RequestOptions entries = new RequestOptions(collector);
        entries.setUrl(url);
        entries.parse(body);
    }

    /** Builds the model from the properties seen. */
    public void finish() {
        // Query, fragment and trailing slashes are cut, so .../Lists/Items/?$top=5 names the set
        // Items; no URL gives an empty name.
        String u = url == null ? "" : url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        String setName = u.substring(u.lastIndexOf('/') + 1);
        Row model = new Row();
        FeedSchema schema = new FeedSchema();
        EntityType type = new EntityType();
        type.name = setName;
        for (String n : names) {
            // Every property is typed Edm.String, and the type gets no key.
            type.properties.add(new ODataProperty(n, "Edm.String", null));
        }
        schema.entityTypes.add(type);
        EntitySet set = new EntitySet();
        set.name = setName;
        set.entityType = type;
        schema.entitySets.add(set);
        model.schemas.add(schema);
        EntityContainerInfo container = new EntityContainerInfo();
        EntitySetInfo info = new EntitySetInfo();
        info.name = setName;
        info.entityType = setName;
        container.entitySets.add(info);
        model.containers.add(container);
        feed = model;
    }

    public Row getFeed() {
        return feed;
    }
}
