package SeldaLor;

/** TableMetadata under the name the column catalogue uses. */
public class TableCatalog extends TableMetadata {
}
