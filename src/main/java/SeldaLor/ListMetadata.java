package SeldaLor;

/** TableMetadata under the name the list query uses. */
public class ListMetadata extends TableCatalog {
}
