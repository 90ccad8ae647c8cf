package SeldaLor;

/**
 * An entity set: as the service describes it, its name and resolved entity type (parentIsSingle
 * marks a singleton) and the schema it belongs to; as a write sends rows to it, the table, the
 * columns written (entries), the object id of the entry, and the source of its rows (another
 * entity set: a #temp table and its columns), or none when the statement gives the values itself.
 */
public class EntitySet {
    public String name = "";
    public EntityType entityType = new EntityType();
    public boolean parentIsSingle;
    public FeedSchema schema = new FeedSchema();
    private QualifiedName table;
    /**
     * The map passed to the constructor is kept as given, so a caller sharing it sees later
     * changes.
     */
    private CacheMap<CacheEntry> entries = new CacheMap<>();
    /**
     * Null means the statement gives the values itself.
     */
    private EntitySet source;
    /**
     * Starts empty; nothing in this class sets it.
     */
    private String objectId = "";

    public EntitySet() {
    }

    /** The set a write sends rows to: the table, the columns written and the source of the rows (null for the statement's own values). */
    public EntitySet(QualifiedName table, CacheMap<CacheEntry> entries, EntitySet source) {
        this.table = table;
        // The name follows the table's name; a null table leaves it empty.
        this.name = table == null ? "" : table.getName();
        this.entries = entries;
        this.source = source;
    }

    public QualifiedName getTable() {
        return table;
    }

    public CacheMap<CacheEntry> getEntries() {
        return entries;
    }

    public EntitySet getSource() {
        return source;
    }

    public String getObjectId() {
        return objectId;
    }

    public FeedSchema getSchema() {
        return schema;
    }

    public String getEntityName() {
        return entityType.name;
    }
}
