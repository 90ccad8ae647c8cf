package SeldaLor;

/**
 * Handlers used when no other one applies.
 */
public final class DefaultMessageHandlers
{
  /** Takes any message and leaves it unhandled: the result is null. */
  public static final MessageHandler NONE = message -> null;

  /**
   * Holds handler constants only, so no instance is made.
   */
  private DefaultMessageHandlers() {}
}
