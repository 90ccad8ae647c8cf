/*
 * An object-storage request that gives the generic base its own request, response and handler
 * types. It keeps pending item, folder and file lists that are recreated whenever they are found
 * null. It handles the StorageClass property itself: a query reads the current class as a numeric
 * code, and a set stores the class named by a code. Access-right and item notifications are
 * forwarded to the connection only when it implements ObjectRequestListener.
 */
package SeldaLor;

import java.util.Vector;

public class StorageClassRequest
  extends ObjectRequestBase<ObjectRequest, ObjectResponse, ObjectResponseHandler>
{
  private Vector pendingItems = new Vector();
  private Vector pendingFolders = new Vector();
  private Vector pendingFiles = new Vector();
  private ObjectRequestListener listener = null;
  
  public StorageClassRequest(Object connection, Object log)
  {
    super(connection, log, 0);
    // The listener is set only when the connection implements ObjectRequestListener. Otherwise
    // notifications are dropped.
    if ((connection instanceof ObjectRequestListener)) {
      this.listener = ((ObjectRequestListener)connection);
    }
  }
  
  @Override
  protected ObjectRequest newRequest()
  {
    return new ObjectRequest();
  }
  
  @Override
  protected ObjectResponse newResponse()
  {
    return new ObjectResponse();
  }
  
  @Override
  protected ObjectResponseHandler newHandler()
  {
    return new ObjectResponseHandler();
  }
  
  @Override
  protected Vector getPendingItems()
  {
    // The same vector is returned on every call, so the base accumulates into it across calls.
    if (this.pendingItems == null) {
      this.pendingItems = new Vector();
    }
    return this.pendingItems;
  }
  
  @Override
  protected Vector getPendingFolders()
  {
    if (this.pendingFolders == null) {
      this.pendingFolders = new Vector();
    }
    return this.pendingFolders;
  }
  
  @Override
  protected Vector getPendingFiles()
  {
    if (this.pendingFiles == null) {
      this.pendingFiles = new Vector();
    }
    return this.pendingFiles;
  }
  
  /**
   * Only the property named StorageClass is handled here, and every other property goes to the
   * base. A query returns the code as text, for example "3" for STANDARD_IA. A set stores the
   * class and returns empty text.
   */
  @Override
  protected String getStorageClassValue(PropertyAccess property)
    throws ProtocolException
  {
    if (property.isNamed("StorageClass"))
    {
      if (property.isQuery()) {
        return "" + storageClassCode();
      }
      setStorageClass(property.getIntValue());
      return "";
    }
    return super.getStorageClassValue(property);
  }
  
  /**
   * The names are tried in the order below, and the first one storageClass matches decides the
   * code, 2 through 7. No match gives 1.
   */
  private int storageClassCode()
  {
    if (this.storageClass.matches("REDUCED_REDUNDANCY")) {
      return 2;
    }
    if (this.storageClass.matches("STANDARD_IA")) {
      return 3;
    }
    if (this.storageClass.matches("ONEZONE_IA")) {
      return 4;
    }
    if (this.storageClass.matches("INTELLIGENT_TIERING")) {
      return 5;
    }
    if (this.storageClass.matches("GLACIER")) {
      return 6;
    }
    if (this.storageClass.matches("DEEP_ARCHIVE")) {
      return 7;
    }
    return 1;
  }
  
  /**
   * The reverse of storageClassCode for 2 through 7. Any other value, 1 and 0 included, resets
   * storageClass.
   */
  private void setStorageClass(int value)
  {
    switch (value)
    {
    case 2: 
      this.storageClass.set("REDUCED_REDUNDANCY");
      break;
    case 3: 
      this.storageClass.set("STANDARD_IA");
      break;
    case 4: 
      this.storageClass.set("ONEZONE_IA");
      break;
    case 5: 
      this.storageClass.set("INTELLIGENT_TIERING");
      break;
    case 6: 
      this.storageClass.set("GLACIER");
      break;
    case 7: 
      this.storageClass.set("DEEP_ARCHIVE");
      break;
    default: 
      this.storageClass.reset();
    }
  }
  
  @Override
  public void notifyAccessRights(int key, int id, boolean[] name)
  {
    // Notifications are dropped without error when the connection was not a listener.
    if (this.listener != null) {
      this.listener.notifyAccessRights(key, id, name);
    }
  }
  
  @Override
  public void notifyItem(int key, String id, String name, long folder, String url, String stream, String exception)
  {
    if (this.listener != null) {
      this.listener.notifyItem(key, id, name, folder, url, stream, exception);
    }
  }
}
