package SeldaLor;

/**
 * Holds the context it wraps, so subclasses can pass work on to it.
 */
class ContextWrapper
{
  protected final WrappedContext context;

  /**
   * The wrapped context is fixed at construction.
   */
  public ContextWrapper(WrappedContext context)
  {
    this.context = context;
  }

  public WrappedContext getWrappedContext()
  {
    return context;
  }
}
