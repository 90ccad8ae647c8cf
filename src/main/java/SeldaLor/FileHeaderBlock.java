/*
 * Reads and writes numbered fields of a header block through the KeyParamsBase encoders and
 * decoders, and the constructor sets the type id from 16 and the mode to 192. Getters and setters
 * address fields by index, and some indexes are shared: getMaxSize and setCreated both use field
 * 2, getFlags and setKind use field 3, and getTimestamp and setModified use field 4.
 */
package SeldaLor;

import java.util.Hashtable;

class FileHeaderBlock extends KeyParamsBase {

   public long getMaxSize() {
      return this.toLong(this.getField(2), 4294967295L);
   }

   public int getFlags() {
      return this.toInt(this.getField(3), 65535);
   }

   public long getTimestamp() {
      return this.toLong(this.getField(4), 0L);
   }

   public Hashtable getAttributes() {
      return this.toTable(this.getField(9));
   }

   public void setTitle(String title) {
      this.setField(this.encodeString(title), 0);
   }

   public void setAuthor(String author) {
      this.setField(this.encodeString(author), 1);
   }

   public void setCreated(long value) {
      this.setField(this.encodeLong(value), 2);
   }

   public void setKind(int kind) {
      this.setField(this.encodeInt(kind), 3);
   }

   public void setModified(long value) {
      this.setField(this.encodeLong(value), 4);
   }

   public FileHeaderBlock() {
      super.setTypeId(this.encodeTypeId((long)16));
      this.setMode(192);
   }
}
