/*
 * Presents data pulled from a ChunkSource as an InputStream. Bytes are staged in a PathPrefix
 * buffer, copied from there into a fixed 131072-byte array at most that many at a time, and read
 * from the array. A refill that finds no bytes marks the end of the stream.
 */
package SeldaLor;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream {

   private PathPrefix buffer = new PathPrefix();
   private byte[] data = new byte[131072];
   /**
    * position is the next unread byte in data and limit is the count of valid bytes. When position
    * >= limit, data needs refilling.
    */
   private int position = 0;
   private int limit = 0;
   private ChunkSource source;


   ChunkedInputStream(ChunkSource source) {
      this.source = source;
   }

   @Override
   public int read() throws IOException {
      int value = -1;
      if(this.position >= this.limit) {
         this.fillBuffer();
         if(this.limit == 0) {
            return value;
         }
      }

      value = this.data[this.position++];
      // Masking turns the signed byte into 0..255, which keeps -1 free to mean end of stream.
      return value & 255;
   }

   @Override
   public int read(byte[] target, int offset, int length) throws IOException {
      // The first byte is read on its own so that end of stream gives -1 and not 0. A length of 0
      // reads nothing and returns 0.
      if(length == 0) {
         return 0;
      }
      int first = this.read();
      if(first == -1) {
         return first;
      } else {
         target[offset] = (byte)first;
         int count = 1;
         --length;

         while(length > 0) {
            if(this.position >= this.limit) {
               this.fillBuffer();
               if(this.limit == 0) {
                  return count;
               }
            }

            // Copies the smaller of what the caller still wants and what remains in data. For
            // example, with 10 wanted and 4 left it copies 4, then refills for the other 6.
            int chunk = length < this.limit - this.position?length:this.limit - this.position;
            ArrayUtil.copy(this.data, this.position, target, count + offset, chunk);
            length -= chunk;
            this.position += chunk;
            count += chunk;
         }

         return count;
      }
   }

   @Override
   public int available() throws IOException {
      return 0;
   }

   void fillBuffer() {
      this.position = 0;
      this.limit = 0;
      // The source is asked for more only when the staging buffer is empty, so leftover bytes from
      // a chunk larger than the array are drained first.
      if(this.buffer.length() <= 0) {
         this.source.readInto(this.buffer);
      }

      if(this.buffer.length() > 0) {
         this.limit = this.buffer.length();
         if(this.limit >= 131072) {
            this.limit = 131072;
         }

         ArrayUtil.copy(this.buffer.getBytes(), 0, this.data, 0, this.limit);
         // Drops the copied bytes from the staging buffer, so the next fill continues where this
         // one stopped.
         this.buffer.consume(this.limit);
      }

   }
}
