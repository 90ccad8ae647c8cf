/*
 * Maps slash-separated paths to remote item ids, caching each mapping in the parallel keys and
 * values lists. resolve is the core: it answers from the cache, or else resolves the parent path
 * first and then pages through that parent's children with loadPath and getNextPath, caching every
 * child it sees. Each public operation resolves a path to an id, calls an action inherited from
 * DavResourceBase, and then adds, drops or re-keys cache entries so later lookups stay in step.
 */
package SeldaLor;

class DavResourceCache extends DavResourceBase
{
    /**
     * Parallel to keys: the id for keys.get(i) is values.get(i), so every add and remove must
     * touch both lists at the same index.
     */
    private StringList values = new StringList();
    private StringList keys = new StringList();
    /**
     * Public flag that is true only while purge resolves its folder; it is reset in a finally
     * block even if resolve throws.
     */
    public boolean deleting = false;

    public DavResourceCache(Object config, Object items)
    {
        super(config, items);
    }

    private void reset()
    {
        keys.clear();
        values.clear();
        // The root is always cached after a reset, so a path with no segments is answered without
        // a remote call.
        keys.add("/");
        values.add("d:0");
    }

    private void addEntry(String key, String value)
    {
        // The first id cached for a path is kept and later duplicates are ignored, so a changed id
        // needs removeEntries first, as rename does.
        if (keys.indexOf(key) < 0)
        {
            keys.add(key);
            values.add(value);
        }
    }

    private void removeEntries(String path, boolean recursive)
    {
        if (recursive)
        {
            PathBuilder key = new PathBuilder();

            for (int i = 0; i < keys.size(); i++)
            {
                key.set(keys.get(i));

                // Removing at i shifts the next key into slot i, so i is stepped back to check
                // that key too.
                if (key.isUnder(path))
                {
                    keys.remove(i);
                    values.remove(i);
                    i--;
                }
            }
        }
        else
        {
            int index = keys.indexOf(path);

            if (index > -1)
            {
                keys.remove(index);
                values.remove(index);
            }
        }
    }

    private void readValue(String path, PathBuilder value)
    {
        // Paths with no segments are looked up as the root key.
        if (countSegments(path) == 0) path = "/";

        int index = keys.indexOf(path);

        if (index > -1)
        {
            // When the path is not cached, the builder is left untouched, so callers pass an empty
            // one and then test its length.
            value.set(values.get(index));
        }
    }

    private void resolve(String path, PathBuilder id, boolean forceReload)
    {
        // forceReload discards the whole cache. The recursive call for the parent always passes
        // false, so only the outermost call can trigger a reset.
        if (forceReload || keys.size() == 0) reset();

        readValue(path, id);

        if (id.length() == 0)
        {
            PathBuilder directory = new PathBuilder();
            PathBuilder fileName = new PathBuilder();

            PathSplitter.split(path, directory, fileName, false);

            // Resolving the parent fills id with the parent's id or leaves it empty; if it stays
            // empty, this path stays unresolved and no error is raised here.
            resolve(directory.toString(), id, false);

            if (id.length() > 0)
            {
                PathBuilder itemPath = new PathBuilder();
                boolean found = false;

                // Listing restarts from the first page. Each page caches all its children, and
                // paging stops once the path is found or getNextPath has no segments.
                resetPath();
                do
                {
                    loadPath(id.toString());

                    for (int i = 0; i < getItems().size(); i++)
                    {
                        DavItem item = getItems().get(i);

                        itemPath.set(directory.toString());
                        itemPath.appendChar('/');
                        itemPath.append(item.getName());

                        addEntry(itemPath.toString(), item.getId());

                        // Only the child whose built path is the whole path matches; the rest of
                        // the page is cached too.
                        if (itemPath.equalsText(path))
                        {
                            id.set(item.getId());
                            found = true;
                        }
                    }
                } while (!found && countSegments(getNextPath()) > 0);

                if (!found)
                {
                    id.clear();

                    PathBuilder msg = new PathBuilder();
                    msg.set("File not found: ");
                    msg.append(path);

                    // Error 604 is raised only when the parent resolved but none of its children
                    // matched.
                    throw new WrappedException(604, msg.toString());
                }
            }
        }
    }

    public void deleteFile(String path)
    {
        PathBuilder id = new PathBuilder();

        resolve(path, id, false);

        if (id.length() > 0)
        {
            deleteRemote(id.toString());
            removeEntries(path, false);
        }
    }

    public void deleteDirectory(String path)
    {
        PathBuilder id = new PathBuilder();

        resolve(path, id, false);

        if (id.length() > 0)
        {
            deleteRemoteFolder(id.toString());
            removeEntries(path, false);
        }
    }

    public boolean isPresent(String path)
    {
        PathBuilder id = new PathBuilder();

        try
        {
            resolve(path, id, false);
        }
        catch (WrappedException ex)
        {
            // The miss is swallowed only when a last response exists and its header is 404 or 200;
            // otherwise the exception propagates. A swallowed miss leaves id empty, so false is
            // returned.
            if (countSegments(lastResponse()) == 0 ||
                    (compareValues(getHeader(lastResponse()), "404") != 0 &&
                    compareValues(getHeader(lastResponse()), "200") != 0))
            {
                throw ex;
            }
        }

        return id.length() > 0;
    }

    public void purge(String folderPath)
    {
        PathBuilder id = new PathBuilder();

        try
        {
            deleting = true;
            resolve(folderPath, id, false);
        }
        finally
        {
            deleting = false;
        }

        if (id.length() > 0)
        {
            resetPath();
            // Every page of the folder's listing is loaded; nothing is cached or deleted here
            // directly.
            do
            {
                loadPath(id.toString());
            } while (countSegments(getNextPath()) > 0);
        }
    }

    public void addChild(String parentPath, String name)
    {
        PathBuilder id = new PathBuilder();

        resolve(parentPath, id, false);

        if (id.length() > 0)
        {
            DavItem item = new DavItem();
            PathBuilder key = new PathBuilder();

            // The child is fetched by a path built from its name and the parent id. It is then
            // cached under parentPath/ plus the name the fetched item reports.
            String path = buildPath(name, id.toString());
            fillItem(path, item);
            key.set(parentPath);
            key.appendChar('/');
            key.append(item.getName());

            addEntry(key.toString(), item.getId());
        }
    }

    public void deleteTree(String path)
    {
        PathBuilder id = new PathBuilder();

        resolve(path, id, false);

        if (id.length() > 0)
        {
            deleteRemote(id.toString());
            // Recursive removal drops every cached path under the deleted one, while deleteFile
            // and deleteDirectory remove only the exact entry.
            removeEntries(path, true);
        }
    }

    public void rename(String path, String newName)
    {
        PathBuilder id = new PathBuilder();

        resolve(path, id, false);

        if (id.length() > 0)
        {
            DavItem item = new DavItem();
            PathBuilder directory = new PathBuilder();
            PathBuilder fileName = new PathBuilder();
            fillItem(id.toString(), item);
            item.setName(newName);
            // The items list is replaced by the single renamed item, which becomes the resource.
            // The old cache key is dropped and a new one is made in the same directory under the
            // new name.
            getItems().clear();
            getItems().add(item);
            setResourceId(item.getId());
            removeEntries(path, false);
            PathSplitter.split(path, directory, fileName, false);
            directory.appendChar('/');
            directory.append(item.getName());
            addEntry(directory.toString(), item.getId());
        }
    }

    public void addProperty(String path, String name)
    {
        PathBuilder id = new PathBuilder();

        resolve(path, id, false);

        if (id.length() > 0)
        {
            PathBuilder key = new PathBuilder();
            // Properties are cached as child paths, path/name, under their item, with the id from
            // buildKey.
            String propertyId = buildKey(name, id.toString());
            key.set(path);
            key.append("/");
            key.append(name);
            addEntry(key.toString(), propertyId);
        }
    }

    public void select(String path)
    {
        PathBuilder id = new PathBuilder();

        resolve(path, id, false);

        if (id.length() > 0)
        {
            DavItem item = new DavItem();
            // Leaves the resolved item as the only entry in the items list and makes it the
            // current resource.
            fillItem(id.toString(), item);
            getItems().clear();
            getItems().add(item);
            setResourceId(id.toString());
        }
    }
}
