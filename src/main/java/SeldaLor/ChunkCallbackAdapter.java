/*
 * Adapts a TransferCallback to a ProgressListener. Only progress events are forwarded, as position
 * and length, with the data and name dropped; the other callbacks do nothing.
 */
package SeldaLor;

class ChunkCallbackAdapter implements TransferCallback {

   ProgressListener listener;
   public ChunkCallbackAdapter(ProgressListener listener) {
      this.listener = listener;
   }

   @Override
   public void onFailure(int status) {
   }

   @Override
   public void onOverwrite(String[] names, boolean[] result) {
   }

   @Override
   public void onError(String name, int start, int count, String value, boolean[] result) {
   }

   @Override
   public void onStatus(int code, boolean[] result) {
   }

   @Override
   public void onProgress(byte[] data, String name, long position, int length) {
      // With a null listener, progress events are ignored too.
      if(this.listener != null) {
         this.listener.onProgress(position, length);
      }

   }
}
