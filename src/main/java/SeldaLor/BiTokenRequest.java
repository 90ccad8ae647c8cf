package SeldaLor;

/** SAP BI platform: posts the filled logon template (postdata) and gets the logon token. */
public class BiTokenRequest extends LogonRequest {
    public BiTokenRequest() {
        // Same empty path and flag as BiLogonRequest; only the method is POST.
        super("POST", "", true);
    }
}
