package SeldaLor;

/**
 * Passes each message to the handler that is current for it.
 */
public interface MessageDispatcher
{
  public void initialize();

  /**
   * Returns whatever the current handler for this message returns.
   */
  public Object handle(HandlerMessage message);
}
