package SeldaLor;

/** Sends a prepared HttpResponse and returns its body as text or bytes. */
public class HttpClient {
    /** POSTs the request without a body (as service calls such as contextinfo want) and returns the reply text. */
    public String getString(HttpResponse response) throws InfoException {
        // The null charset means the response's own charset, else UTF-8.
        return getText(response, "POST", null);
    }

    public String getText(HttpResponse response, String verb, String charset) throws InfoException {
        // send throws for a status of 400 or more, so only a successful body reaches the caller.
        response.send(verb);
        return response.getText(charset);
    }

    public byte[] getBytes(HttpResponse response, String verb) throws InfoException {
        response.send(verb);
        return response.getData();
    }
}
