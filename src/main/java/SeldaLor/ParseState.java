/*
 * Holds the progress of a name parse: an end flag, catalog, schema and table names in PathPrefix
 * holders, and a start offset, line and column. reset returns everything to false, zero and
 * cleared holders, and the constructor calls it so a new state begins empty. The setters store one
 * part each, and clone gives the copy its own holders.
 */
package SeldaLor;

public class ParseState implements Cloneable {
    private boolean endReached;
    private PathPrefix catalogName = new PathPrefix();
    private PathPrefix schemaName = new PathPrefix();
    private PathPrefix tableName = new PathPrefix();
    private int startOffset;
    private int startLine;
    private int startColumn;

    public ParseState() {
        // Runs reset on holders that field initializers have already created, so each holder
        // exists before it is cleared.
        reset();
    }

    /**
     * Clears the existing holders in place instead of replacing them, so a reused state keeps the
     * same holder objects.
     */
    public void reset() {
        endReached = false;
        startOffset = 0;
        startLine = 0;
        startColumn = 0;
        catalogName.clear();
        schemaName.clear();
        tableName.clear();
    }

    public boolean isEndReached() {
        return endReached;
    }

    public void setEndReached(boolean endReached) {
        this.endReached = endReached;
    }

    public String getCatalogName() {
        return catalogName.getValue();
    }

    public void setCatalogName(String catalogName) {
        this.catalogName.setValue(catalogName);
    }

    public String getSchemaName() {
        return schemaName.getValue();
    }

    public void setSchemaName(String schemaName) {
        this.schemaName.setValue(schemaName);
    }

    public String getTableName() {
        return tableName.getValue();
    }

    public void setTableName(String tableName) {
        this.tableName.setValue(tableName);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getStartLine() {
        return startLine;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    /**
     * The clone gets its own three name holders, holding the same names as the original; setting a
     * name on one does not change the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the flag and the three ints by value; the holder fields would
        // otherwise still point to the original's objects.
        ParseState copy = (ParseState) super.clone();
        copy.catalogName = new PathPrefix();
        copy.catalogName.setValue(catalogName.getValue());
        copy.schemaName = new PathPrefix();
        copy.schemaName.setValue(schemaName.getValue());
        copy.tableName = new PathPrefix();
        copy.tableName.setValue(tableName.getValue());
        return copy;
    }
}
