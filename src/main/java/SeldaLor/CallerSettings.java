package SeldaLor;

/**
 * The settings of one call of an endpoint: the URL called, the proxy and TLS settings its
 * requests are sent with (null where the connection's own apply), the configuration, the serial
 * number and the request's id.
 */
public class CallerSettings {
    public String callerUrl;
    public String proxyServer;
    public String proxyPort;
    public String proxyUser;
    public String proxyPassword;
    public String proxySsl;
    public String proxyAuthScheme;
    public String proxyAuto;
    public String[] sslEnabledProtocols;
    public String configuration;
    public String serialNumber;
    public String requestId;

    /** Writes the settings that are set into the connection settings under the names the HTTP jobs read. */
    public void applyTo(ParamSet connection) {
        // A setting left null keeps whatever value the connection already has; it is never
        // cleared.
        put(connection, "proxy_server", proxyServer);
        put(connection, "proxy_port", proxyPort);
        put(connection, "proxy_user", proxyUser);
        put(connection, "proxy_password", proxyPassword);
        put(connection, "proxy_ssltype", proxySsl);
        put(connection, "proxy_authscheme", proxyAuthScheme);
        put(connection, "proxy_auto", proxyAuto);
        if (sslEnabledProtocols != null) {
            // The protocols are joined with commas: {"TLSv1.2", "TLSv1.3"} gives
            // "TLSv1.2,TLSv1.3". An empty array writes an empty value.
            put(connection, "ssl_enabled_protocols", String.join(",", sslEnabledProtocols));
        }
    }

    private static void put(ParamSet connection, String name, String value) {
        if (value != null) {
            connection.set(name, value);
        }
    }
}
