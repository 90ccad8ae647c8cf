package SeldaLor;

/**
 * Runs the scripts of an endpoint's calls through the script engine. A call that fails (other
 * than an event's, which the event queue reports itself) is reported to the error script
 * (ConnectionManager.errorScript) through the manager's event dispatcher.
 */
public class RequestBuilder {
    private final EventDispatcher events;

    public RequestBuilder(EventDispatcher events) {
        this.events = events;
    }

    /** Runs the script for the method (null is GET) in the context, each item it pushes going to the output. */
    public void run(String script, String method, RequestContext context, RecordListener output) throws InfoException {
        try {
            new ScriptEngine(script).run(method, context, output);
        } catch (InfoException e) {
            String errorScript = ConnectionManager.errorScript;
            if (events != null && context.getCallType() != RequestContext.EVENT_CALL && !PlatformUtil.isNullOrEmpty(errorScript)) {
                ParamSet params = new ParamSet();
                params.set("message", "Exception caused when calling " + context.settings.callerUrl + ".\n" + StackTraces.format(e));
                params.set("script", PlatformUtil.orDefault(context.settings.callerUrl, ""));
                params.set("type", "error");
                params.set("timestamp", Timestamps.now());
                events.dispatch(errorScript, params, null);
            }
            // The failure is rethrown in every case, so the caller sees it whether the error
            // script ran or not.
            throw e;
        }
    }
}
