package SeldaLor;

/** A Counter that holds something to release on close. */
interface Releasable extends Counter {}
