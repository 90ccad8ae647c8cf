package SeldaLor;

/** Checks of a caller's state and arguments. */
public class Preconditions {
    /**
     * Protected, so the class can be extended while callers use only the static check.
     */
    protected Preconditions() {
    }

    /** Throws IllegalStateException with the message when the condition does not hold. */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
