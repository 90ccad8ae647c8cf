package SeldaLor;

/** Told of the request HttpResponse sends, of the server certificate, and of sign-in. */
public interface RequestHandler {
    void onRequest(String url, String method, String path, String httpVersion, String headers, boolean body);

    /**
     * Being an array, accept can carry a value the handler sets back to the caller.
     */
    void onCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onAuthenticate(AuthSettings settings);
}
