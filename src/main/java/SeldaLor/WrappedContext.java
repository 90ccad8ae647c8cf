package SeldaLor;

/**
 * A context that a ContextWrapper can stand in front of.
 */
public interface WrappedContext
{
}
