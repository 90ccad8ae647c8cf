/*
 * Carries out file and folder operations on a storage service. Each remote path is split by
 * PathSplitter into a leading remote path and a trailing name, the remote path is set on the
 * inherited StorageOperations state, and then an inherited object call runs. Listing and bulk
 * deletes page through results with processNext until getNextToken has no segments. Temporary
 * prefix, delimiter and listing settings are cleared in finally blocks so the next call starts
 * from defaults. Renaming is rejected with error 601.
 */
package SeldaLor;

class GoogleStorageFileOperations extends StorageOperations
{
    private ItemContext itemContext;

    public GoogleStorageFileOperations(Object config, Object items, ItemContext itemContext)
    {
        super(config, items);
        this.itemContext = itemContext;
    }

    /**
     * Any WrappedException from statItem counts as absent, whatever its cause.
     */
    private boolean exists(String filePath)
    {
        try
        {
            statItem(filePath);
            return true;
        }
        catch (WrappedException ex)
        {
            return false;
        }
    }

    private void checkRemotePath(PathBuilder remotePath)
    {
        // Error 604 when the split leaves no remote path; every operation except listDirectory and
        // rename passes through here.
        if (remotePath.length() == 0)
        {
            throw new WrappedException(604, "RemotePath must be specified.");
        }

        setRemotePath(remotePath.toString());
    }

    public void deleteFile(String remoteFile)
    {
        PathBuilder remotePath = new PathBuilder();
        PathBuilder fileName = new PathBuilder();

        PathSplitter.split(remoteFile, remotePath, fileName, true);

        checkRemotePath(remotePath);

        removeFile(fileName.toString());
    }

    public void downloadFile(String remoteFile)
    {
        PathBuilder remotePath = new PathBuilder();
        PathBuilder name = new PathBuilder();

        PathSplitter.split(remoteFile, remotePath, name, true);

        checkRemotePath(remotePath);

        downloadObject(name.toString());
    }

    public void listDirectory(String remoteDirectory, boolean urlPath)
    {
        PathBuilder remotePath = new PathBuilder();
        PathBuilder name = new PathBuilder();

        PathSplitter.split(remoteDirectory, remotePath, name, true);

        // An empty remote path only clears the root path, and nothing is listed.
        if (remotePath.length() == 0)
        {
            clearRootPath();
        }
        else
        {
            setRemotePath(remotePath.toString());

            // The "/" delimiter applies unless urlPath is true.
            if (!urlPath)
            {
                setDelimiter("/");
            }

            if (name.length() > 0)
            {
                // A trailing slash is added, so "docs" becomes the prefix "docs/".
                if (!name.endsWith("/"))
                {
                    name.append("/");
                }
                setPrefix(name.toString());
                setListing(true);
            }

            try
            {
                do
                {
                    processNext();
                } while (countSegments(getNextToken()) > 0);
            }
            finally
            {
                // Cleared even when paging throws, so these settings do not carry into later
                // calls.
                setDelimiter("");
                setPrefix("");
                setMarker("");
                setListing(false);
            }
        }
    }

    public void createDirectory(String remotePath)
    {
        PathBuilder remoteRoot = new PathBuilder();
        PathBuilder folderName = new PathBuilder();

        PathSplitter.split(remotePath, remoteRoot, folderName, true);

        checkRemotePath(remoteRoot);

        // With no folder name, the root itself is created; otherwise an object whose name ends in
        // "/" stands for the folder.
        if (folderName.length() == 0)
        {
            createRoot();
        }
        else
        {
            if (!folderName.endsWith("/"))
            {
                folderName.append("/");
            }

            putObject(folderName.toString());
        }
    }

    public void deleteContents(String remoteRoot)
    {
        PathBuilder remotePath = new PathBuilder();
        PathBuilder subPath = new PathBuilder();

        PathSplitter.split(remoteRoot, remotePath, subPath, true);

        checkRemotePath(remotePath);

        if (subPath.length() == 0)
        {
            // With no sub-path, every page of children is fetched and each is removed before
            // finishing.
            do
            {
                processNext();
            } while (countSegments(getNextToken()) > 0);

            for (int i = 0; i < getChildren().size(); i++)
            {
                StorageEntry entry = getChildren().get(i);
                removeFile(entry.getPath());
            }

            // Once its children are removed, the root itself is deleted.
            deleteBucket();
        }
        else
        {
            if (!subPath.endsWith("/"))
            {
                subPath.append("/");
            }

            // Every object below the folder goes first, then the folder object itself.
            setPrefix(subPath.toString());
            try
            {
                do
                {
                    processNext();
                } while (countSegments(getNextToken()) > 0);
            }
            finally
            {
                setPrefix("");
            }

            for (int i = 0; i < getChildren().size(); i++)
            {
                String name = getChildren().get(i).getPath();
                if (!subPath.equalsText(name))
                {
                    removeFile(name);
                }
            }

            removeFile(subPath.toString());
        }
    }

    public void rename(String remoteUri, String newName)
    {
        throw new WrappedException(601, "RenameFile is not supported for GoogleStorage.");
    }

    public void uploadFile(String remoteFile, boolean overwrite)
    {
        PathBuilder remotePath = new PathBuilder();
        PathBuilder folderName = new PathBuilder();

        PathSplitter.split(remoteFile, remotePath, folderName, true);

        checkRemotePath(remotePath);

        // Without overwrite, an existing object fails with 608 before the upload; with overwrite,
        // putObject runs regardless.
        if (!overwrite && exists(folderName.toString()))
        {
            throw new WrappedException(608, "Item with the same name already exists.");
        }

        putObject(folderName.toString());
    }
}
