/*
 * Turns file, folder and path events from a listing into entries on the base lister's listener. A
 * session must be set before file or path events arrive, because onFile and onPath read its
 * cancelled flag and root path; isEnabled reports whether a session is set and still open. File
 * and path names lose a trailing slash, which marks them as folders, and are made relative to the
 * session's root.
 */
package SeldaLor;

/**
 * File lister that forwards file events below the session's root path
 * to the registered listener.
 *
 */
class SessionFileLister
  extends BaseFileLister
  implements FileEventListener
{
  private AzureBlobSession session;

  public
  SessionFileLister(ItemContext context) {
    super(context);
  }

  /**
   * Set the AzureBlobSession instance whose root path filters the file events.
   */
  public
  void setSession(AzureBlobSession session) {
    this.session = session;
  }

  /**
   * Listing goes on while the session is set and not closed.
   */
  @Override
  protected boolean isEnabled() {
    if (this.session != null && !this.session.isClosed()) {
      return true;
    }
    return false;
  }

  @Override
  public void onFile(
    String path,
    String id,
    int type,
    String hash,
    long size,
    String dt,
    String dtLastMod,
    String etag,
    String sharePointFileContentType,
    boolean hidden,
    boolean folder,
    int flags)
  {
    if (this.listener != null) {
      if (!this.session.cancelled) {

        PathPrefix pathPrefix = new PathPrefix();
        pathPrefix.setPrefix(this.session.getRootPath());
        // Any event for which isPrefix is true is dropped before trimming.
        if (pathPrefix.isPrefix(path)) {
          return;
        }

        boolean bFolder = path.endsWith("/");
        if (bFolder) {
          path = path.substring(0, path.length() - 1);
        }

        // Make the path relative to the root path.
        if (pathPrefix.length() > 0) {
          // Only a path that starts with the prefix is cut, by the prefix length: for example,
          // with a prefix "data/" of length 5, "data/logs" becomes "logs".
          if (path.startsWith(pathPrefix.getPrefix())) {
            path = path.substring(pathPrefix.length());
          }
        }
        this.listener.addEntry(
          path,
          bFolder,
          size,
          etag,
          "");
      }
    }
  }

  @Override
  public void onProgress(String path, int opID, int bytesRead) {}

  @Override
  public void onFolder(
    String path,
    String sharePointPath,
    String id,
    boolean isFolder,
    int type)
  {
    // Folder events skip the cancellation and root-path checks, pass sharePointPath where onFile
    // passes the etag, and report size 0.
    if (this.listener != null) {
      this.listener.addEntry(
        path,
        true,
        0L,
        sharePointPath,
        "");
    }
  }

  @Override
  public void onLink(
    String path,
    String id,
    String sizeStr,
    String dt,
    String pid)
  {
  }

  /**
   * Trims the path the same way onFile does, but reports size 0 and an empty etag, since only the
   * path is known.
   */
  @Override
  public void onPath(String path) {
    if (this.listener != null) {
      if (!this.session.cancelled) {

        PathPrefix pathPrefix = new PathPrefix();
        pathPrefix.setPrefix(this.session.getRootPath());
        if (pathPrefix.isPrefix(path)) {
          return;
        }

        boolean bFolder = path.endsWith("/");
        if (bFolder) {
          path = path.substring(0, path.length() - 1);
        }

        if (pathPrefix.length() > 0) {
          if (path.startsWith(pathPrefix.getPrefix())) {
            path = path.substring(pathPrefix.length());
          }
        }
        this.listener.addEntry(
          path,
          bFolder,
          0L,
          "",
          "");
      }
    }
  }

} // End of SessionFileLister class.
