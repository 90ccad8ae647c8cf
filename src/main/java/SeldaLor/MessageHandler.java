package SeldaLor;

/**
 * Handles one kind of message and returns its result.
 */
public interface MessageHandler
{
  /**
   * Each implementation handles one kind of message; the result may be any object.
   */
  public Object process(HandlerMessage message);
}
