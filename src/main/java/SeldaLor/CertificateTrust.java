package SeldaLor;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * Decides on a server certificate that the JDK does not trust, from the SSLServerCert input:
 * "*" accepts any certificate; otherwise the certificate is accepted when the input holds its
 * SHA-1 or SHA-256 thumbprint (hex, any case, colons or spaces allowed) or its base64 or PEM
 * form. A certificate already accepted stays accepted.
 */
public class CertificateTrust {
    public static boolean isAccepted(Context context, byte[] cert, boolean accepted) throws InfoException {
        // A certificate accepted earlier is never rejected here.
        if (accepted) {
            return true;
        }
        String expected = context == null ? null : context.getInput("SSLServerCert");
        if (PlatformUtil.isEmpty(expected) || cert == null) {
            return false;
        }
        expected = expected.trim();
        if (expected.equals("*")) {
            return true;
        }
        // PEM armor lines, whitespace and colons are removed, so 'AB:CD' and 'ab cd' compare alike
        // and a PEM block matches its bare base64.
        String compact = expected.replaceAll("-----[A-Z ]+-----", "").replaceAll("[\\s:]", "");
        try {
            for (String alg : new String[] {"SHA-1", "SHA-256"}) {
                String hex = java.util.HexFormat.of().formatHex(MessageDigest.getInstance(alg).digest(cert));
                // Hex thumbprints are compared ignoring case.
                if (hex.equalsIgnoreCase(compact)) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new InfoException("SharePointException", ErrorFactory.describe(e), e);
        }
        // Base64 is compared exactly, in the standard alphabet with padding.
        return Base64.getEncoder().encodeToString(cert).equals(compact);
    }
}
