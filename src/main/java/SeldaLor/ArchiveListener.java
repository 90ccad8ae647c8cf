package SeldaLor;

/** The events of an archive job. The boolean[] arguments carry the listener's answer back. */
interface ArchiveListener {
    /** A chunk of an entry (bytes only when streaming), its running count and percent. */
    void onProgress(byte[] data, String entryName, long processed, int percent);

    /** paths[0] exists: the listener may rename it or set overwrite[0]. */
    void onOverwrite(String[] paths, boolean[] overwrite);

    /** A recoverable error; proceed[0] = true lets the job go on. */
    void onError(String message, int code, int index, String path, boolean[] proceed);

    /**
     * The listener's answer to this status goes into result[0].
     */
    void onStatus(int status, boolean[] result);

    /**
     * Nothing is taken back from the listener for a failure.
     */
    void onFailure(int code);
}
