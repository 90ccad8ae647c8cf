package SeldaLor;

/** Where a connection keeps the rows of its open results. */
interface RowStore {}
