package SeldaLor;

/**
 * Common parent of the sinks that protocol output is written to.
 */
public interface Sink
{
}
