package SeldaLor;

/**
 * A part that works over the SharePoint connection it is given; its session is that connection.
 */
public interface ConnectionAware
{
  public void setConnection(SharePointService connection);

  public SharePointService getConnection();

  public SharePointService getSession();
}
