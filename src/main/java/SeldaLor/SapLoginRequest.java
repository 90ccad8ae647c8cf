package SeldaLor;

/**
 * SAP Business One Service Layer: POST {CompanyDB, UserName, Password} to Login under the
 * service root; the session comes back as the B1SESSION (and ROUTEID) cookies.
 */
public class SapLoginRequest extends LogonRequest {
    public SapLoginRequest() {
        super("POST", "Login", true);
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    protected String getBody(Context context) {
        // The body is built by hand; every value, the password too, goes through the same escape.
        return "{\"CompanyDB\":\"" + JsonUtil.escape(context.getValue("companydb")) + "\",\"UserName\":\"" + JsonUtil.escape(context.getValue("user"))
            + "\",\"Password\":\"" + JsonUtil.escape(context.getValue("password")) + "\"}";
    }
}
