package SeldaLor;

/** The place of a node, kept while the node object itself moves on. */
class NodeSnapshot extends StoragePointer {
    NodeSnapshot(ShiftedCharBuffer storage, int address) {
        // It holds the storage and the address, not the node, so the snapshot stays put when the
        // node moves.
        super(storage, address);
    }
}
