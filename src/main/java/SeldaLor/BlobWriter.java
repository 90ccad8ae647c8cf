package SeldaLor;

/** CertificateTrust under the name the subsite job calls. */
public class BlobWriter extends CertificateTrust {
    public static boolean write(Context context, byte[] cert, boolean accepted) throws InfoException {
        // Gives the same result as CertificateTrust.isAccepted for the same arguments.
        return isAccepted(context, cert, accepted);
    }
}
