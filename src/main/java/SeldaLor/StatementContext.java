package SeldaLor;

/** The statement a connection is running. */
interface StatementContext {}
