package SeldaLor;

/**
 * The settings of a SharePoint SOAP client, as SharePointSettings.configureConnection applies
 * them: address, timeout, credentials, auth scheme, firewall, proxy and client certificate, plus
 * named settings through configure("Name=Value") (a bare "Name" reads a setting back).
 */
public interface ConnectionConfig {
    void setUrl(String url);

    void setTimeout(int seconds);

    void setUser(String user);

    void setPassword(String password);

    String configure(String setting);

    void setAuthScheme(int scheme);

    int getAuthScheme();

    void resetFirewall();

    void setFirewallHost(String host);

    void setFirewallPort(int port);

    void setFirewallUser(String user);

    void setFirewallPassword(String password);

    void setFirewallType(int type);

    void resetProxy();

    void setProxyServer(String server);

    void setProxyPort(int port);

    void setProxyUser(String user);

    void setProxyPassword(String password);

    void setProxySsl(int sslType);

    void setProxyAuthScheme(int scheme);

    void setProxyAutoDetect(boolean autoDetect);

    void setClientCert(int storeType, String store, String password, String subject);
}
