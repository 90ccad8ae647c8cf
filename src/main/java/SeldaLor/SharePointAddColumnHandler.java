/*
 * Changes properties of one existing column of a SharePoint list. execute loads the lists and
 * checks, through onListRead, that the named list exists, then loads its columns. onColumnRead
 * removes every other column from the client, so the setters at index 0 act on the named column.
 * Only the parameters that are present are applied; updateList then sends the change, and a single
 * row with Result set to Success is returned. Certificate checks go to CertificateTrust, and the
 * other callbacks do nothing.
 */
package SeldaLor;

public class SharePointAddColumnHandler implements ListFieldCallback, Cursor {

   private Context context;
   /**
    * Set by onColumnRead. Once the wanted column is kept at index 0, it also moves later removals
    * from index 0 to index 1.
    */
   private boolean columnFound = false;
   /**
    * Set by onListRead when a list's name matches, ignoring case.
    */
   private boolean listFound = false;
   private String columnName = "";
   private String listName = "";
   /**
    * Created in execute with this handler as its callback, so the callbacks and the setters work
    * on the same client.
    */
   ListColumnClient columnWriter = null;

   @Override
   public void execute(Context context) throws ConnectorException {
      this.context = context;
      this.columnWriter = new ListColumnClient(this);
      SharePointSettings.configureConnection(context, this.columnWriter);
      this.listName = context.getParameter("list");
      this.columnName = context.getParameter("ColumnName");
      this.columnWriter.loadLists();
      // Both lookups must succeed before anything is changed. A missing list or column fails with
      // code 500, and no update is sent.
      if(!this.listFound) {
         throw ErrorBuilder.create("500", "The list {0} was not found.", new String[]{this.listName});
      } else {
         this.columnWriter.loadColumns(this.listName);
         if(!this.columnFound) {
            throw ErrorBuilder.create("500", "The {0} column is not found.", new String[]{this.columnName});
         } else {
            if(!PlatformUtil.isEmpty(context.getParameter("DisplayName"))) {
               // Index 0 is the column kept by the pruning in onColumnRead.
               this.columnWriter.setDisplayName(0, context.getParameter("DisplayName"));
            }

            if(!PlatformUtil.isEmpty(context.getParameter("DefaultValue"))) {
               this.columnWriter.setDefaultValue(0, context.getParameter("DefaultValue"));
            }

            if(!PlatformUtil.isEmpty(context.getParameter("ColumnType"))) {
               this.columnWriter.setColumnType(0, SharePointSettings.mapFieldType(context.getParameter("ColumnType")));
            }

            int maxLength;
            if(!PlatformUtil.isEmpty(context.getParameter("MaxLength"))) {
               // 2000 is passed to parseInt as its default.
               maxLength = PlatformUtil.parseInt(context.getParameter("MaxLength"), 2000);
               this.columnWriter.setMaxLength(0, maxLength);
            }

            boolean flag;
            if(!PlatformUtil.isEmpty(context.getParameter("PrimaryKey"))) {
               // Each boolean parameter is applied only when it is given, with false passed to
               // parseBoolean as its default.
               flag = PlatformUtil.parseBoolean(context.getParameter("PrimaryKey"), false);
               this.columnWriter.setPrimaryKey(0, flag);
            }

            if(!PlatformUtil.isEmpty(context.getParameter("ReadOnly"))) {
               flag = PlatformUtil.parseBoolean(context.getParameter("ReadOnly"), false);
               this.columnWriter.setReadOnly(0, flag);
            }

            if(!PlatformUtil.isEmpty(context.getParameter("Required"))) {
               flag = PlatformUtil.parseBoolean(context.getParameter("Required"), false);
               this.columnWriter.setRequired(0, flag);
            }

            try {
               this.columnWriter.updateList(this.listName);
            } catch (WrappedProtocolException e) {
               SharePointSettings.rethrowPlatformError(context, e);
            }

            context.setValue("Result", "Success");
            context.addRow();
         }
      }
   }

   @Override
   public String getDescription() {
      return null;
   }

   @Override
   public void onFieldInfo(String name, String type, String value, String description, String extra) {
   }

   @Override
   public void onFieldDetail(String name, String type, String value, String description, int size) {
   }

   @Override
   public void onFieldError(int code, String message) {
   }

   @Override
   public void onColumnRead(String id, String name, String type, boolean flag, String value) {
      boolean matches;
      if(PlatformUtil.equalsIgnoreCase(name, this.columnName)) {
         matches = true;
      } else {
         matches = false;
      }

      // Example: with columns X, C and Y and C wanted, X is removed at index 0, C is kept, and Y
      // is removed at index 1, which leaves only C. A later column with the same name is kept as
      // well.
      if(matches) {
         this.columnFound = true;
      } else {
         // every other column is dropped; once the wanted one is found it sits at index 0
         this.columnWriter.removeColumn(this.columnFound?1:0);
      }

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

   @Override
   public void onProperty(String name, String value) {
   }

   @Override
   public void onFieldProperty(String name, String type, String value, String description) {
   }

   @Override
   public void onListRead(String id, int type, int flags, String name, String title, String path, String description, int count, String detail) {
      boolean matches;
      if(PlatformUtil.equalsIgnoreCase(this.listName, name)) {
         matches = true;
      } else {
         matches = false;
      }

      if(matches) {
         this.listFound = true;
      }

   }
}
