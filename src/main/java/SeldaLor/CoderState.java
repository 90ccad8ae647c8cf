package SeldaLor;

/**
 * The LZMA coder's state machine value (0 to 11): which of literal, match, long rep or short
 * rep came last. It selects the row of the isMatch/isRep tables.
 */
class CoderState {
    /**
     * Kept within 0 to 11, so it can index a table row directly.
     */
    int state;

    /** Back to state 0, literal after literal, as at the start of a stream. */
    void reset() {
        state = 0;
    }
}
