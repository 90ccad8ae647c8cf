package SeldaLor;

/** Receives the whole body of a successful response once HttpResponse has read it. */
public interface ResponseVisitor {
    /**
     * body is the full body, already read.
     */
    void visit(HttpResponse response, byte[] body) throws InfoException;
}
