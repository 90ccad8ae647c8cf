/*
 * Maps path-style file operations onto the blob calls of its base client. Each path is split by
 * PathSplitter into a container part and a name inside it. The container part is selected with
 * setContainer, and an empty one is error 604. Listing and prefix deletion repeat their list call
 * until the continuation marker comes back empty. Delimiter, prefix and filtering settings are
 * reset afterwards so that later calls do not inherit them. The shared suppressErrors flag is
 * raised around calls whose failure is expected.
 */
package SeldaLor;

class AzureBlobSession extends AzureBlobClient {
  public boolean suppressErrors = false;

  public AzureBlobSession(Object c, Object d) {
    super(c, d);
  }

  /**
   * Probes for the item by querying it. A normal return means it exists, and a ProtocolException
   * means it does not. suppressErrors is raised only for the length of the probe.
   */
  private boolean remoteFileExists(String p) {
    boolean b = false;

    this.suppressErrors = true;

    try {
      queryItem(p);

      b = true;
    } catch (ProtocolException e) {
    }

    this.suppressErrors = false;

    return b;
  }

  /**
   * An empty container part is error 604. Otherwise it becomes the current container for every
   * base-client call that follows.
   */
  private void validateRemotePath(PathPrefix remotePath) {
    if (remotePath.length() == 0)
      throw new ProtocolException(604, "RemotePath must be specified.");

    setContainer(remotePath.getValue());
  }

  /** Splits the path, selects its container and gives the name inside it. */
  private PathPrefix nameIn(String p) {
    PathPrefix remotePath = new PathPrefix();
    PathPrefix name = new PathPrefix();

    PathSplitter.split(p, remotePath, name, true);

    validateRemotePath(remotePath);

    return name;
  }

  /** The name inside the container; an empty one is error 604 with the given message. */
  private String fileNameIn(String p, String emptyMessage) {
    PathPrefix fileName = nameIn(p);

    if (fileName.length() == 0)
      throw new ProtocolException(604, emptyMessage);

    return fileName.getValue();
  }

  /**
   * Appends "/" only when it is missing: "docs" becomes "docs/", and "docs/" stays as it is.
   * Directory entries are blobs whose names end with a slash.
   */
  private static void endWithSlash(PathPrefix name) {
    if (!name.endsWith("/"))
      name.append("/");
  }

  /** Lists blobs until the service returns an empty continuation marker. */
  private void listAllBlobs() {
    do {
      listBlobs();
    } while (lengthOf(getBlobMarker()) > 0);
  }

  public void deleteFile(String p) {
    deleteBlob(fileNameIn(p, "Invalid file name."), 0);
  }

  public void downloadFile(String p) {
    downloadBlob(fileNameIn(p, "Invalid file name."));
  }

  /**
   * An empty container part lists containers, following the container marker. Otherwise b false
   * sets "/" as the delimiter so only one level is listed. A non-empty filter becomes a prefix
   * ending in "/". The finally block clears all three settings even when listing throws.
   */
  public void listRecursively(String p, boolean b) {
    PathPrefix remotePath = new PathPrefix();
    PathPrefix filter = new PathPrefix();

    PathSplitter.split(p, remotePath, filter, true);

    if (remotePath.length() == 0) {
      do {
        listContainers();
      } while (lengthOf(getContainerMarker()) > 0);

      return;
    }

    setContainer(remotePath.getValue());

    if (!b)
      setDelimiter("/");

    if (filter.length() > 0) {
      endWithSlash(filter);

      setPrefix(filter.getValue());
      setPrefixFiltering(true);
    }

    try {
      listAllBlobs();
    } finally {
      setDelimiter("");
      setPrefix("");
      setPrefixFiltering(false);
    }
  }

  /**
   * An empty name creates the container itself. Otherwise a zero-length blob whose name ends in
   * "/" is written, so "box/a" creates blob "a/" in container "box".
   */
  public void createDirectory(String p) {
    PathPrefix dirName = nameIn(p);

    if (dirName.length() == 0) {
      createContainer();
    } else {
      endWithSlash(dirName);

      putBlob(dirName.getValue(), 0, -1L);
    }
  }

  /**
   * An empty name deletes the whole container. Otherwise every blob under the prefix is listed
   * with errors suppressed. Each one except the prefix entry is deleted, and the prefix entry is
   * deleted last.
   */
  public void deleteFiles(String p) {
    PathPrefix filter = nameIn(p);

    if (filter.length() == 0) {
      deleteContainer();
    } else {
      endWithSlash(filter);

      this.suppressErrors = true;

      try {
        setPrefix(filter.getValue());

        listAllBlobs();
      } finally {
        this.suppressErrors = false;

        setPrefix("");
      }

      // delete every listed item below the prefix, then the prefix entry itself
      for (int i = 0; i < getBlobList().size(); i++) {
        String fileName = getBlobList().get(i).getName();

        if (!filter.equalsText(fileName))
          deleteBlob(fileName, 0);
      }

      deleteBlob(filter.getValue(), 0);
    }
  }

  /**
   * overwrite comes from the base class. When it is false, an existing blob of the same name is
   * error 608 and nothing is written.
   */
  public void uploadFile(String p) {
    String fileName = fileNameIn(p, "Cannot upload files to the root of an AzureBlob account.");

    if ((!overwrite) && (remoteFileExists(fileName)))
      throw new ProtocolException(608, "Item with the same name already exists.");

    putBlob(fileName, 0, -1L);
  }
}
