package SeldaLor;

/**
 * One request of a session logon of an OData service, run as a job with the connection's request
 * params (url, user, password, postdata, companydb, cookie:*, header:name#/header:value#). It
 * outputs the reply as content, its status, and the cookies it sets as "name=value" lines
 * (cookies). A refused logon gives the service's error; a logout only reports success.
 */
public class LogonRequest implements Cursor {
    private final String verb;
    private final String path;
    private final boolean failOnError;

    protected LogonRequest(String verb, String path, boolean failOnError) {
        this.verb = verb;
        this.path = path;
        this.failOnError = failOnError;
    }

    public String getDescription() {
        return verb + " " + path;
    }

    /** The body of the request: the postdata input. */
    protected String getBody(Context context) {
        return context.getValue("postdata");
    }

    protected String getContentType() {
        return "application/xml";
    }

    public void execute(Context context) throws InfoException {
        HttpRequest request = new HttpRequest(context.getSettings());
        // No auth scheme is applied to this request.
        request.setAuthScheme(SharePointSettings.AUTH_NONE);
        request.setPath(path);
        request.setAccept(getContentType());
        String body = getBody(context);
        // Accept is always set, but Content-Type only when there is a body.
        if (body != null) {
            request.setContentType(getContentType());
        }
        HttpResponse response = new HttpResponse(request);
        response.setBody(body);
        int status;
        try {
            // A body makes it a POST; none a GET.
            status = response.execute();
        } finally {
            // The response is closed even when execute throws.
            response.close();
        }
        // With failOnError false, as for a logout, a refused status is reported in the outputs
        // instead of thrown.
        if (status >= 400 && failOnError) {
            throw new UnauthorizedException(String.valueOf(status), "The logon at " + request.getUrl() + " was refused: " + response.describeError());
        }
        StringBuilder cookies = new StringBuilder();
        // A match must start the header or follow a comma, so attributes after ';' are never
        // taken. For example, "SID=ab; Path=/, R=r1" gives SID=ab and R=r1.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|,)\\s*([^=;,\\s]+)=([^;,]*)").matcher(PlatformUtil.orDefault(response.getHeaders().get("set-cookie"), ""));
        while (m.find()) {
            if (!m.group(1).equalsIgnoreCase("expires") && !m.group(1).equalsIgnoreCase("path")) {
                cookies.append(cookies.length() > 0 ? "\r\n" : "").append(m.group(1)).append('=').append(m.group(2));
            }
        }
        context.setValue("content", response.getText(null));
        context.setValue("status", String.valueOf(status));
        context.setValue("success", String.valueOf(status < 400));
        // cookies is set only when at least one was found.
        if (cookies.length() > 0) {
            context.setValue("cookies", cookies.toString());
        }
        // Each request adds exactly one row.
        context.addRow();
    }
}
