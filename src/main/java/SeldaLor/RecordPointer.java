/*
 * Provides a record view whose second value is a long at offset 8 from address in the storage
 * buffer, or a private field when no storage is attached. advance moves the address by whole
 * records.
 */
package SeldaLor;

class RecordPointer extends NodeRef {
  private long value;

  public RecordPointer(ShiftedCharBuffer storage, int address) { 
    super(storage, address); 
  }
  public RecordPointer()                                { }

  public long getValue2() {
    if (this.storage == null) return value;
    return this.storage.readLong(address + 8);
  }

  public void setValue2(long value) {
    if (this.storage == null) this.value = value;
    else this.storage.writeLong(address + 8, value);
  }

  public static NodeSnapshot createSnapshot(RecordPointer node) {
	  return new NodeSnapshot(node.storage, node.address);
  }

  // each record takes 12 units
  public int advance(int elementsCount) {
      // For example, advancing 3 records from address 24 gives 60; a negative count moves
      // backwards.
      address += elementsCount * 12;
      return address;
  }
}
