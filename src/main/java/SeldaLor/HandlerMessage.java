package SeldaLor;

/**
 * A message for a MessageDispatcher: a name and a body.
 */
public class HandlerMessage
{
  private final String name;
  private final Object body;

  public HandlerMessage(String name, Object body)
  {
    this.name = name;
    // The body may be any object, null included; nothing checks it.
    this.body = body;
  }

  public String getName()
  {
    return name;
  }

  public Object getBody()
  {
    return body;
  }
}
