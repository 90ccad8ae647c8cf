package SeldaLor;

/** The transaction a connection has open. */
interface TransactionContext {}
