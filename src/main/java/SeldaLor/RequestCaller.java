/*
 * Fails at once when the context's manager is gone, otherwise commits the context and runs the
 * call on the manager's connection. Each row is written to the output stream as it arrives, and
 * the feed is closed only if at least one row came. On failure the message goes to the error
 * stream and the log before the exception is rethrown.
 */
package SeldaLor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Calls the script of an endpoint in a caller's context: the items it pushes are written to the
 * context's output stream one a line (as DefaultFeedFormatter renders them), a failure's message
 * to its error stream; both are logged to the context's logger.
 */
public class RequestCaller implements Caller {
    private final RequestContext context;

    public RequestCaller(RequestContext context) {
        this.context = context;
    }

    public RequestContext getContext() {
        return context;
    }

    public void call() throws InfoException {
        RsbConnectionManager manager = context.getManager();
        if (manager == null || manager.getRequestBuilder() == null) {
            throw new InfoException("rsb:call", "The connection manager of " + context.settings.callerUrl + " is closed.");
        }
        // Commit first, so the data: values are already inputs and _connection already holds the
        // host's settings when the script runs.
        context.commit();
        log(2, "Calling {0} (request {1}).", null);
        DefaultFeedFormatter feed = new DefaultFeedFormatter();
        // A one-element array, because the lambda cannot assign a local. For three rows the writes
        // are formatFirst, formatNext, formatNext, then formatEnd.
        int[] count = {0};
        try {
            manager.getConnection().call(context, row -> {
                FeedItem item = new FeedItem(row.getParams());
                write(context.getOut(), count[0]++ == 0 ? feed.formatFirst(item, null) : feed.formatNext(item));
            });
            // With no rows nothing is written, not even the feed's end.
            if (count[0] > 0) {
                write(context.getOut(), feed.formatEnd() + "\n");
            }
        } catch (InfoException e) {
            // The caller still gets the same exception after the message is written.
            write(context.getErr(), ErrorFactory.describe(e) + "\n");
            log(1, "The call of {0} (request {1}) failed: {2}", ErrorFactory.describe(e));
            throw e;
        }
        log(2, "{0} (request {1}) gave {2} items.", String.valueOf(count[0]));
    }

    private void write(OutputStream stream, String text) throws InfoException {
        // A null stream skips the write, but the row is still counted.
        if (stream == null) {
            return;
        }
        try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException e) {
            throw new InfoException("rsb:call", "The output of " + context.settings.callerUrl + " can't be written: " + ErrorFactory.describe(e), e);
        }
    }

    private void log(int level, String pattern, String detail) {
        if (context.getLogger() != null) {
            // The args fill {0} with the caller URL, {1} with the request id and {2} with the
            // detail, which is null for the opening message.
            String[] args = {context.settings.callerUrl, context.settings.requestId, detail};
            context.getLogger().log(level, "rsb:call", pattern, args, "RequestCaller", "call");
        }
    }
}
