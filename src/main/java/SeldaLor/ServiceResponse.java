package SeldaLor;

/** What ODataClient.send hands back: the response, and its body as text or bytes when they were read. */
public class ServiceResponse {
    public HttpResponse httpResponse;
    public String body;
    public byte[] data;
}
