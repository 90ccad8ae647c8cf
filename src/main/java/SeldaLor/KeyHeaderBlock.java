/*
 * A header block whose field 0 holds a bit string. The constructor sets the type id from 24 and
 * the mode to 192.
 */
package SeldaLor;

class KeyHeaderBlock extends KeyParamsBase {

   public void setBits(BitString bits) {
      this.setBitField(bits, 0);
   }

   public BitString getBits() {
      return BitString.fromBytes(this.getField(0));
   }

   public KeyHeaderBlock() {
      super.setTypeId(this.encodeTypeId((long)24));
      this.setMode(192);
   }
}
