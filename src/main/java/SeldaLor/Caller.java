package SeldaLor;

/** A prepared call of an endpoint's script: its inputs are filled in, then it is called. */
public interface Caller {
    /** Runs the script; its items go to the caller's output. */
    void call() throws InfoException;
}
