package SeldaLor;

/** Receives each page of rows that a page request (PageRequest) reads from the service. */
public interface FeedHandler {
    void handleResult(RequestParams result) throws InfoException;
}
