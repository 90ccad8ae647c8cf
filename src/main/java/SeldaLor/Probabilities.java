package SeldaLor;

import org.tukaani.xz.rangecoder.RangeCoder;

/** The range coder's adaptive bit probabilities, as XZ for Java keeps them. */
final class Probabilities {
    private Probabilities() {}

    /** Sets every probability to one half, the state of a fresh coder. */
    static void init(short[] probs) {
        // Uses XZ for Java's own initializer, so the values match what its coders expect.
        RangeCoder.initProbs(probs);
    }
}
