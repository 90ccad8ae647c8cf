/*
 * A linked-list node that keeps its value and successor either in fields or, when storage is set,
 * as longs at offsets 0 and 4 from its address. A stored successor address of 0 means none. On a
 * head node the value acts as a count that pushEntry raises and pop lowers.
 */
package SeldaLor;

class NodeRef {
	ShiftedCharBuffer storage = null;
	int address;
	private long value;
	private NodeRef next;

	public NodeRef() {
		this.storage = null;
	}
	
	public NodeRef(ShiftedCharBuffer storage, int address) {
		this.storage = storage;
		this.address = address;
	}
	
	public long getValue() {
		if (this.storage == null)
			return this.value;
		return storage.readLong(address + 0);
	}
	
	public void setValue(long v) {
		if (this.storage == null)
			this.value = v;
		else
			storage.writeLong(address + 0, v);
	}
	
	public NodeRef getNext() {
		if (this.storage == null)
			return this.next;
		// The stored long is cast to int to form the successor's address.
		int addr = (int)storage.readLong(address + 4);
		if (addr == 0)
			return null;
		return new NodeRef(storage, addr);
	}

	public void setNext(NodeRef nr) {
		if (nr != null && nr.address == 20952968) {
			// no-op address check
		}
		if (this.storage == null)
			this.next = nr;
		else
			storage.writeLong(address + 4, (nr == null) ? 0 : nr.address);
	}
	
	public boolean hasNext() {
		NodeRef nr = getNext();
		return (nr != null);
	}

	public void insertBefore(NodeRef nr) {
		NodeRef p = getNext();
		nr.setNext(p);
		setNext(nr);
	}

	public void removeNext() {
		// Requires a successor, since getNext() is dereferenced.
		setNext(getNext().getNext());
	}

	public StoragePointer pop() {
		NodeRef nr = this.getNext();
		removeNext();
		setValue(getValue() - 1);
		
		return toRef(nr);
	}
	public static StoragePointer toRef(NodeRef nr) {
		return new StoragePointer(nr.storage, nr.address);
	}

	public void pushEntry(StoragePointer ref, int head) {
		RecordPointer rp = StoragePointer.recordOf(ref);
		insertBefore(rp);
		// The new entry gets value 0xffffffff and head as its second value, then the count grows
		// by one.
		rp.setValue(0xffffffffL);
		rp.setValue2(head);
		setValue(getValue() + 1);
	}
	
}
