/*
 * Base for transports that a mode-selecting factory opens; only local mode produces one.
 */
package SeldaLor;

public abstract class Transport {
   public static final int MODE_LOCAL = 0;
   public static final int MODE_REMOTE = 1;

   public abstract void setPriority(int priority) throws Exception;

   public abstract void close() throws Exception;

   /**
    * Mode 1 always throws InfoException, and any unknown mode returns null.
    */
   public static Transport open(String target, int mode) throws InfoException {
      switch(mode) {
      case 0:
         return new LocalTransport(target);
      case 1:
         throw new InfoException("NotImplemented", "This feature is not yet implemented.");
      default:
         return null;
      }
   }
}
