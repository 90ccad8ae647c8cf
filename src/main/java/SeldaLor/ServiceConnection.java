package SeldaLor;

/** The connection to an endpoint: the location of the scripts that its callers and events run. */
public interface ServiceConnection {
    /** The text of the script at the location, taken relative to the endpoint; empty is the endpoint's own. */
    String getScript(String location) throws InfoException;

    /** Runs the script at the call's URL in the call's context, each item it pushes going to the output. */
    void call(RequestContext context, RecordListener output) throws InfoException;

    /** Runs the script the event names with the event's parameters, its items going to the event's output. */
    void runEvent(EventTask task) throws InfoException;
}
