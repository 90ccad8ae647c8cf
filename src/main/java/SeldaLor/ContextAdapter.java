/*
 * A concrete ContextWrapper that only passes the wrapped context to it.
 */
package SeldaLor;

class ContextAdapter
  extends ContextWrapper
{
  public ContextAdapter(WrappedContext context)
  {
    super(context);
  }
}
