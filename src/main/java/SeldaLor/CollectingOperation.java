package SeldaLor;

import java.util.Vector;

/**
 * The base of an operation that runs other jobs and collects their rows before it writes them:
 * its inputs (params), the rows collected (items), the outcome of the last job it dispatched
 * (lastCall) and the row it writes (output).
 */
public abstract class CollectingOperation implements Cursor {
    protected RequestParams params;
    protected Vector items = new Vector();
    protected OperationCall lastCall;
    protected OutputRow output;

    protected void initialize(Context context) {
        // The inputs are loaded into a set of their own, named _input.
        ParamSet copy = new ParamSet("_input");
        copy.load(context.getInputs());
        params = new UserAuth(copy);
        output = new OutputRow(context);
        lastCall = new OperationCall();
        // Stored under lastcall, so whoever reads that attribute sees this same object as it is
        // updated.
        context.setAttribute("lastcall", lastCall);
    }
}
