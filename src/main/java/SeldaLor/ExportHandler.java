/*
 * Runs a SharePoint connection configured from the context and writes each link it reports as a
 * row with Title and Url values. The connection calls back into this object while execute runs.
 * writeLink records an InfoException instead of throwing it, and execute throws it once the
 * connection finishes. Blob data goes to BlobWriter, and the other event callbacks do nothing.
 */
package SeldaLor;

public class ExportHandler implements DataWriter, ExportListener {
   @Override
   public void execute(Context context) throws InfoException {
      this.writer = context;
      SharePointConnection connection = new SharePointConnection(this);
      SharePointSettings.configureConnection(context, connection);
      // When the platform HTTP client is in use, the connection is told so through a property.
      if(PlatformUtil.usePlatformClient()) {
         PlatformUtil.configure(context, (String[])null);
         connection.addProperty("UsePlatformHTTPClient=true");
      }

      try {
         connection.execute();
         SharePointSettings.logConnection(context, connection);
      } catch (Exception e) {
         SharePointSettings.logConnectionError(context, connection, e);
         SharePointSettings.rethrowPlatformError(context, e);
      }

      // an error recorded by a callback is raised once the run is over
      if(this.error != null) {
         throw this.error;
      }
   }

   @Override
   public String getDescription() {
      return "";
   }

   @Override
   public void onLabel(String label) {
   }

   @Override
   public void onEvent(String first, String second, String third, boolean flag, String fourth) {
   }

   @Override
   public void onEvent(String first, String second, String third, String fourth, String fifth) {
   }

   @Override
   public void onEvent(String first, String second, String third, String fourth, int number) {
   }

   @Override
   public void onEvent(String first, int second, int third, String fourth, String fifth, String sixth, String seventh, int eighth, String ninth) {
   }

   @Override
   public void onEvent(int code, String text) {
   }

   @Override
   public void processBlob(byte[] data, String first, String second, String third, boolean[] result) {
      try {
         // result[0] carries the previous value into BlobWriter and its answer back out. A failure
         // leaves it unchanged and is ignored.
         result[0] = BlobWriter.write(this.writer, data, result[0]);
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public void writeLink(String title, String url) {
      try {
         this.writer.setValue("Title", title);
         this.writer.setValue("Url", url);
         this.writer.endRow();
      } catch (InfoException e) {
         // If several rows fail, only the last error is kept.
         this.error = e;
      }

   }

   @Override
   public void onEvent(String first, String second, String third, String fourth) {
   }

   private InfoException error;
   /**
    * Set at the start of execute; the callbacks write rows through it.
    */
   private Context writer;
}
