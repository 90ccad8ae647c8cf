package SeldaLor;

/** The wire protocol a connection speaks. */
interface ProtocolHandler {}
