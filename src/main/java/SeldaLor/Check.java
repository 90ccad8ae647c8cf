package SeldaLor;

/**
 * Preconditions under the name the evaluator nodes use.
 */
public class Check extends Preconditions {
    protected Check() {
    }

    /** Throws IllegalStateException when the condition does not hold. */
    public static void require(boolean condition) {
        // Every failure carries this same message, whichever part is missing.
        check(condition, "A required part of the expression is missing.");
    }
}
