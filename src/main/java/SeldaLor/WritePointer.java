package SeldaLor;

/** A record pointer used for writing into a ShiftedCharBuffer. */
class WritePointer extends RecordPointer {
    /**
     * The pointer sits at the given address in storage.
     */
    WritePointer(ShiftedCharBuffer storage, int address) {
        super(storage, address);
    }
}
