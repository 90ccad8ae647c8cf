package SeldaLor;

/**
 * Builds the credentials string a service takes from a user and a token. encryptionMode -1 gives
 * the plain string; any other mode encodes it (base64, as SASL XOAUTH2 strings are sent).
 */
abstract class AuthStringBase {
    /**
     * The default is 0, so the string is encoded unless the mode is set to -1.
     */
    protected int encryptionMode = 0;

    public void setEncryptionMode(int mode) {
        encryptionMode = mode;
    }

    public abstract String buildCredentials(String username, String siteURL, String token);
}
