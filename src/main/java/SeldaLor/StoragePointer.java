package SeldaLor;

/** An address in a ShiftedCharBuffer, with no view of what is stored there. */
class StoragePointer {
    final ShiftedCharBuffer storage;
    final int address;

    StoragePointer(ShiftedCharBuffer storage, int address) {
        this.storage = storage;
        this.address = address;
    }

    /** The record (value, next, value2) stored at the pointer's address. */
    static RecordPointer recordOf(StoragePointer ref) {
        return new RecordPointer(ref.storage, ref.address);
    }
}
