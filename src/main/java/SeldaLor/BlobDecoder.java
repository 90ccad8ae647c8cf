package SeldaLor;

/** CertificateTrust under the name the list item reader calls. */
public class BlobDecoder extends CertificateTrust {
    public static boolean decode(Context context, byte[] cert, boolean accepted) throws InfoException {
        // Gives the same result as CertificateTrust.isAccepted for the same arguments.
        return isAccepted(context, cert, accepted);
    }
}
