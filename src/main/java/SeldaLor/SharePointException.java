package SeldaLor;

/**
 * A simple subclass of InfoException for errors of the SharePoint adapter.
 */
class SharePointException extends InfoException
{

   /**
    * @param title String, should describe the exception type without too
    *              many details.
    * @param message String, details (see title)
    */
   public SharePointException(String title, String message)
   {
      // Title and message are passed unchanged to InfoException.
      super(title, message);
   }
}
