/*
 * Dispatches each message to the handler registered under the key that the subclass returns.
 * setConnection stores the connection and also creates a new, empty handler table. It must
 * therefore be called before registerHandler or handle, and calling it again drops every
 * registered handler. getConnection and getSession return the same object.
 */
package SeldaLor;

import java.util.Hashtable;

public abstract class ConnectionHandlerBase
  implements ConnectionAware, MessageDispatcher
{
  private SharePointService connection;
  private Hashtable<String, MessageHandler> handlers;
  
  @Override
  public void setConnection(SharePointService connection)
  {
    this.connection = connection;
    this.handlers = new Hashtable();
  }
  
  @Override
  public SharePointService getConnection()
  {
    return this.connection;
  }
  
  @Override
  public abstract void initialize();
  
  protected abstract String getHandlerKey();
  
  @Override
  public SharePointService getSession()
  {
    return this.connection;
  }
  
  @Override
  public Object handle(HandlerMessage message)
  {
    return getCurrentHandler().process(message);
  }
  
  /**
   * A null key, or one with nothing registered under it, falls back to DefaultMessageHandlers.NONE
   * rather than failing.
   */
  protected MessageHandler getCurrentHandler()
  {
    String key = getHandlerKey();
    if ((key != null) && (this.handlers.containsKey(key))) {
      return this.handlers.get(key);
    }
    return DefaultMessageHandlers.NONE;
  }
  
  protected void registerHandler(String key, MessageHandler handler)
  {
    this.handlers.put(key, handler);
  }
}
