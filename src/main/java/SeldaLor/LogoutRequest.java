package SeldaLor;

/** SAP Business One Service Layer: POST Logout under the service root with the session's cookies. */
public class LogoutRequest extends LogonRequest {
    public LogoutRequest() {
        super("POST", "Logout", false);
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    protected String getBody(Context context) {
        // The body is empty, not null, so the request still gets a body and the JSON content type.
        return "";
    }
}
