package SeldaLor;

/**
 * Receives what an S3 object request finds: one notifyItem for each object or folder, and the
 * progress of a delete of many objects, which the listener may stop.
 */
public interface ObjectRequestListener {
    /** done of total objects are deleted; setting stop[0] ends the delete after this one. */
    void notifyAccessRights(int done, int total, boolean[] stop);

    /** kind 0 is an object, 1 a folder (a common prefix, with no etag, size, date or class). */
    void notifyItem(int kind, String key, String etag, long size, String lastModified, String storageClass,
                    String owner);
}
