/*
 * Turns script locations into URIs relative to the endpoint, reads those scripts as UTF-8 text and
 * passes them to the request builder, either for a request or for an event task. Both call and
 * runEvent go through getScript, which goes through resolve, so any bad location or unreadable
 * script surfaces as an InfoException coded "ScriptNotFound".
 */
package SeldaLor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * The connection to an endpoint given as a file path or URL (file:, http:, jar:) of a script or
 * of a folder of scripts. Other scripts are found relative to it; a name without an extension is
 * an .rsb script ("onerror" is "onerror.rsb" beside the endpoint's script).
 */
public class DefaultServiceConnection implements ServiceConnection {
    private final String endpointUrl;
    private final RequestBuilder requestBuilder;

    public DefaultServiceConnection(String endpointUrl, RequestBuilder requestBuilder) {
        this.endpointUrl = endpointUrl;
        this.requestBuilder = requestBuilder;
    }

    private static boolean hasScheme(String s) {
        // The scheme part needs at least two characters before the colon, so a Windows drive such
        // as "C:\scripts" is not a scheme and is read as a file path.
        return s.matches("^[A-Za-z][A-Za-z0-9+.-]+:.*");
    }

    /** The location as a URI, relative to the endpoint. */
    URI resolve(String location) throws InfoException {
        if (PlatformUtil.isEmpty(endpointUrl)) {
            throw new InfoException("ScriptNotFound", "The connection has no endpoint.");
        }
        try {
            URI base = hasScheme(endpointUrl) ? new URI(endpointUrl) : Paths.get(endpointUrl).toUri();
            if (PlatformUtil.isEmpty(location) || location.equals(endpointUrl)) {
                return base;
            }
            String name = location.replace('\\', '/');
            // Only the last path segment is checked for a dot: "sub/onerror" becomes
            // "sub/onerror.rsb", but "lib.txt" stays as it is.
            if (name.substring(name.lastIndexOf('/') + 1).indexOf('.') < 0) {
                name += ".rsb";
            }
            if (hasScheme(name)) {
                return new URI(name);
            }
            // This URI constructor quotes characters that are not legal in a path, such as spaces,
            // before resolving; base "file:/s/main.rsb" with "onerror" gives
            // "file:/s/onerror.rsb".
            return base.resolve(new URI(null, null, name, null));
        } catch (Exception e) {
            throw new InfoException("ScriptNotFound", "The script location " + location + " is not valid: " + ErrorFactory.describe(e), e);
        }
    }

    public String getScript(String location) throws InfoException {
        URI uri = resolve(location);
        // toURL throws IllegalArgumentException for a URI that is not absolute, which is why the
        // catch below takes it too.
        try (InputStream in = uri.toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new InfoException("ScriptNotFound", "The script " + uri + " can't be read: " + ErrorFactory.describe(e), e);
        }
    }

    public void call(RequestContext context, RecordListener output) throws InfoException {
        String method = context.getDataItem().getValue("data:httpmethod");
        requestBuilder.run(getScript(context.settings.callerUrl), method, context, output);
    }

    public void runEvent(EventTask task) throws InfoException {
        RequestContext context = new RequestContext(null, null, null, null, null, RequestContext.EVENT_CALL);
        context.getInputs().load(task.parameters);
        // Inputs are loaded from the task parameters and committed before the script runs.
        context.commit();
        // When the task has no output, the rows are dropped; write failures other than
        // InfoException are wrapped under "rsb:event".
        requestBuilder.run(getScript(task.name), null, context, row -> {
            if (task.output != null) {
                try {
                    task.output.write(row.getParams());
                } catch (InfoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new InfoException("rsb:event", ErrorFactory.describe(e), e);
                }
            }
        });
    }
}
