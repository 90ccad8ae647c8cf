package SeldaLor;

/** An error in evaluating a script expression, with the script node where it happened. */
public class EvaluationException extends InfoException {
    private final ParseNode position;

    public EvaluationException(String tag, String message, ParseNode position) {
        super(tag, message);
        // May be null when the error has no place in the script.
        this.position = position;
    }

    /** The node of the script where the error happened, or null. */
    public ParseNode getPosition() {
        return position;
    }
}
