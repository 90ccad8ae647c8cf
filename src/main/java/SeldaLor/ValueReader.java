package SeldaLor;

/** CertificateTrust under the name the version reader calls. */
public class ValueReader extends CertificateTrust {
    /**
     * Passes its arguments unchanged to isAccepted.
     */
    public static boolean readValue(Context context, byte[] cert, boolean accepted) throws InfoException {
        return isAccepted(context, cert, accepted);
    }
}
