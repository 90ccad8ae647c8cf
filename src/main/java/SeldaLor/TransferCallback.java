package SeldaLor;

/** The events of a transfer: the same five as an archive job's. */
interface TransferCallback extends ArchiveListener {}
