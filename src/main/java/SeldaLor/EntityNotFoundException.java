package SeldaLor;

/** The entity, list or item that a request names does not exist. */
public class EntityNotFoundException extends InfoException {
    /**
     * Uses "404" as the key, the HTTP not-found status.
     */
    public EntityNotFoundException(String message) { super("404", message); }
}
