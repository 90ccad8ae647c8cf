package SeldaLor;

/** SAP BI platform: reads the logon template (GET /biprws/logon/long) with its auth value. */
public class BiLogonRequest extends LogonRequest {
    public BiLogonRequest() {
        // Only the method differs from BiTokenRequest: same empty path and flag.
        super("GET", "", true);
    }
}
