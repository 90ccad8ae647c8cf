/*
 * Lists the views of a SharePoint list as result rows. execute reads the list and optional view id
 * parameters, configures a SharePointView client with this object as its callback, and loads
 * either the one view or all views of the list. When all views are loaded, onViewRead fills the
 * views vector. The views are then sorted by name, ignoring case, and each becomes one row of
 * seven columns. Certificate checks go to CertificateTrust, and the other callbacks do nothing.
 */
package SeldaLor;

import java.util.Vector;

public class ListViewCollector implements Cursor, ListViewCallback {

   /**
    * Kept from execute so that onCertificate can consult it. It is null before execute runs.
    */
   private Context context;
   /**
    * Shared by execute and onViewRead. loadViews fills it through callbacks, while a single-view
    * load adds the client itself.
    */
   private Vector views = new Vector();
   private String listName = "";


   @Override
   public void execute(Context context) throws ConnectorException {
      this.context = context;
      this.listName = context.getParameter("list");
      String viewId = context.getParameter("viewid");
      if(PlatformUtil.isEmpty(this.listName)) {
         // A missing or empty list parameter fails with state 07007 before any client is created.
         throw new SqlStateException("07007", "SharePointException", ErrorBuilder.localize("The List must be specified to return Views."));
      } else {
         SharePointView client = new SharePointView(this);
         SharePointSettings.configureConnection(context, client);
         // When the platform HTTP client is in use, it is configured and the client is given an
         // option to use it.
         if(PlatformUtil.isPlatformHttpClient()) {
            PlatformUtil.configurePlatformClient(context, (String[])null);
            client.addConnectionOption("UsePlatformHTTPClient=true");
         }

         try {
            client.setListName(this.listName);
            if(!PlatformUtil.isEmpty(viewId)) {
               client.setViewId(viewId);
               client.loadView();
               this.views.add(client);
            } else if(!PlatformUtil.isEmpty(this.listName)) {
               client.loadViews();
            }

            SharePointSettings.logConnection(context, client);
            // Replaces the vector with the sorted copy that sortByName returns.
            this.views = this.sortByName(this.views);

            for(int i = 0; i < this.views.size(); ++i) {
               SharePointView view = (SharePointView)this.views.elementAt(i);
               context.setValue("viewid", view.getViewId());
               context.setValue("name", view.getName());
               context.setValue("list", view.getListName());
               context.setValue("fields", view.getFields());
               // isdefault is written as the text true or false.
               context.setValue("isdefault", "" + view.isDefault());
               context.setValue("query", view.getQuery());
               context.setValue("type", view.getType());
               context.addRow();
            }
         } catch (Exception e) {
            // Errors are logged and then handed to rethrowPlatformError. Rows that were already
            // added are not removed here.
            SharePointSettings.logConnectionError(context, client, e);
            SharePointSettings.rethrowPlatformError(context, e);
         }

      }
   }

   @Override
   public String getDescription() {
      return "";
   }

   public void onNotice(int code, String text) {
   }

   /**
    * Insertion sort on lowercased names. Each view goes before the first sorted view whose name is
    * greater, so equal names keep their input order. For example, B, a, A gives a, A, B.
    */
   private Vector sortByName(Vector unsorted) {
      Vector sorted = new Vector();

      for(int i = 0; i < unsorted.size(); ++i) {
         SharePointView view = (SharePointView)unsorted.elementAt(i);
         boolean inserted = false;

         for(int j = 0; j < sorted.size(); ++j) {
            SharePointView other = (SharePointView)sorted.elementAt(j);
            if(view.getName().toLowerCase().compareTo(other.getName().toLowerCase()) < 0) {
               sorted.insertElementAt(view, j);
               inserted = true;
               break;
            }
         }

         if(!inserted) {
            sorted.add(view);
         }
      }

      return sorted;
   }

   public void onWarning(int code, String text) {
   }

   public void onListInfo(String id, String name, String title, String url, String description, String type, String version, boolean hidden) {
   }

   public void onFileInfo(String name, String path, String type, long size, String created, String modified) {
   }

   public void onCount(int count) {
   }

   @Override
   public void onViewError(int code, String message) {
   }

   @Override
   public void onCertificate(byte[] data, String host, String subject, String issuer, boolean[] accepted) {
      try {
         // Any failure in the trust check is swallowed, which leaves accepted[0] as it was.
         accepted[0] = CertificateTrust.isAccepted(this.context, data, accepted[0]);
      } catch (Throwable ignored) {
         ;
      }

   }

   @Override
   public void onMessage(String message) {
   }

   public void onProgress(int value) {
   }

   public void onData(int index, long offset, int length, byte[] data) {
   }

   @Override
   public void onViewRead(String viewId, String name, String fields, String detail, boolean isDefault) {
      SharePointView view = new SharePointView();
      view.setViewId(viewId);
      view.setName(name);
      view.setFields(fields);
      view.setDefault(isDefault);
      // GetViewCollection gives each view's Type as the detail
      view.setType(detail);
      // The callback gives no list name, so views read this way take the one that execute stored.
      view.setListName(this.listName);
      this.views.add(view);
   }
}
