package SeldaLor;

/**
 * The columns of a key, in order.
 */
public class IndexColumnList extends CacheMap<IndexColumn> {
}
