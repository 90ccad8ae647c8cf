package SeldaLor;

/**
 * A query whose columns the resolving passes may qualify: a select or a union of selects.
 */
public interface ManagedQuery {
}
