package SeldaLor;

/** ConnectionConfig under the name one of SharePointSettings' configureConnection copies takes. */
public interface ConnectionConfigPlain extends ConnectionConfig {
}
