package SeldaLor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * What the connection knows of its tables: one record per table (a SharePoint list, a version
 * view or a script's system table), keyed by table name without regard to case, with the
 * attributes sys_tables gives (internaltablename, basetemplate, isversionview,
 * originaltablename, originaltableid, itemcount, defaultviewurl, tabletype).
 */
public class TableMetadata {
    /**
     * Keys ignore case, so Documents and documents are one table, and a later add replaces the
     * earlier record.
     */
    private final TreeMap<String, ParamSet> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void add(String table, ParamSet attributes) {
        tables.put(table, attributes);
    }

    public boolean contains(String table) {
        // A null name is checked first, since this map cannot compare a null key.
        return table != null && tables.containsKey(table);
    }

    public boolean exists(String table) { return contains(table); }

    public boolean containsTable(String table) { return contains(table); }

    /** The table's attribute, or null when the table or the attribute is unknown. */
    public String getProperty(String table, String key) {
        ParamSet t = table == null ? null : tables.get(table);
        return t == null ? null : t.getValue(key);
    }

    public String getValue(String table, String key) { return getProperty(table, key); }

    public String getAttribute(String table, String key) { return getProperty(table, key); }

    public List<String> getTableNames() {
        // A new list in case-insensitive order, so callers may change it.
        return new ArrayList<>(tables.keySet());
    }

    // ---- one table's record, as the feed readers ask for it

    /** The metadata of that one table (its record only), for the readers that ask about one table; null when it is unknown. */
    public TableMetadata select(String table) {
        ParamSet t = table == null ? null : tables.get(table);
        if (t == null) {
            return null;
        }
        TableMetadata one = new TableMetadata();
        // ceilingKey returns the key as stored, so the one-table copy keeps the stored spelling.
        // Asking for "documents" keeps "Documents".
        one.add(tables.ceilingKey(table), t);
        return one;
    }

    /** The attribute of the first (for a selected table, the only) table. */
    public String getProperty(String key) {
        // With several tables, the first in case-insensitive order answers. An empty map gives
        // null.
        return tables.isEmpty() ? null : getProperty(tables.firstKey(), key);
    }

    /** The attributes of the first (for a selected table, the only) table. */
    public ParamSet getRecord() {
        // An empty map gives a new, empty ParamSet named "table", never null.
        return tables.isEmpty() ? new ParamSet("table") : tables.firstEntry().getValue();
    }

    /** The name of the first (for a selected table, the only) table. */
    public String getTableName() {
        return tables.isEmpty() ? null : tables.firstKey();
    }

    public String getCatalog() {
        // CatalogName and SchemaName are read as attributes of the first table.
        return getProperty("CatalogName");
    }

    public String getSchema() {
        return getProperty("SchemaName");
    }
}
