package SeldaLor;

/**
 * The connection property that carries an OAuth access token into the request settings: its
 * name, and the older name it may be given under.
 */
public class ConnectionProperty {
    public static final String PROPERTY_NAME = "OAuthAccessToken";
    public static final String ALTERNATE_PROPERTY_NAME = "AccessToken";

    /**
     * The class only holds the two names and is never instantiated.
     */
    private ConnectionProperty() {
    }
}
