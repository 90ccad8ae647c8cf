package SeldaLor;

import java.util.List;

/** The metadata of the connection's tables as the operations look lists up in it (contains, getProperty). */
public class ListCatalog extends ListMetadata {
    /**
     * Every call is passed to this metadata, so tables added through either one are seen by both.
     */
    private final TableMetadata source;

    public ListCatalog(TableMetadata source) {
        this.source = source;
    }

    @Override
    public void add(String table, ParamSet attributes) {
        source.add(table, attributes);
    }

    @Override
    public boolean contains(String table) {
        return source.contains(table);
    }

    @Override
    public String getProperty(String table, String key) {
        return source.getProperty(table, key);
    }

    @Override
    public List<String> getTableNames() {
        return source.getTableNames();
    }
}
