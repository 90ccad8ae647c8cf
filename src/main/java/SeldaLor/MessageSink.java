package SeldaLor;

/**
 * Common parent of the sinks that take protocol messages.
 */
public interface MessageSink
{
}
