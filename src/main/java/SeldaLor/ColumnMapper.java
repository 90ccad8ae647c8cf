/*
 * Flattens a tree of named nodes into rows whose columns are indexed by path. Callers push and
 * close nodes while walking input and call addColumnMapping, or mapColumn, to place a value in the
 * current node. The column name comes from the path, the header mode and the separator;
 * columnIndex maps paths to indices and nameIndex maps caller names to indices. When a close
 * returns to the root, the root's subtree is flattened and each ancestor's values are copied into
 * every descendant row. Callers drain the rows with hasRows and nextRow, and setColumnIndex lets
 * mappers share one column map.
 */
package SeldaLor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Translates node and path identifiers into indices
 */
public class ColumnMapper
{
    /** do not output headers for element rows */
    protected static int NONE_MODE = 0;

    /** output this element name and its parent element name as the headers for content rows */
    protected static int PARENT_MODE = 1;

    /** output the full path to the element as the header when its content is output */
    protected static int FULL_MODE = 2;

    /**
     * Either ELEMENT_MODE or ATTRIBUTE_MODE. columnNameFor uses it to pick the name part, and
     * flattenInto drops leaf nodes with no values only in ATTRIBUTE_MODE.
     */
    private int pathMode;
    /**
     * One of NONE_MODE, PARENT_MODE or FULL_MODE. addColumnMapping reads it only when no explicit
     * path is given, to decide how many parent segments are prefixed to the column name.
     */
    private int headerMode;

    /** output multiple values as a Vector of elements */
    protected static int VECTOR_STYLE = 0;

    /** output multiple values as the concatenation of the values with the value separator */
    protected static int CONCAT_STYLE = 1;

    /** derive column names from the element name */
    protected static int ELEMENT_MODE = 0;

    /** derive column names from the attribute name */
    protected static int ATTRIBUTE_MODE = 1;

    /**
     * VECTOR_STYLE or CONCAT_STYLE; setValueAt uses it when a second value lands in a cell that
     * already holds one.
     */
    private int outputStyle;
    /**
     * In FULL_MODE, the number of leading segments cut from the node name before it becomes a
     * header; zero keeps the whole name.
     */
    private int depth;
    private int rowLimit;        //how many rows can 1 element produce?
    private char separator;        //character to separate portion of path as configured
    /**
     * Joins values in CONCAT_STYLE, so with the default comma a cell given "a" then "b" reads
     * "a,b".
     */
    private String valueDelimiter;
    /**
     * When true, paths are lower-cased before they are looked up in or stored into columnIndex and
     * pathNames.
     */
    private boolean lowerCaseKeys;

    //optional value entry tracking
    private boolean collectNames;

    //set when the column index map was supplied through setColumnIndex
    private boolean usingSharedMap;

    //reuse the column of a path that is already mapped
    private boolean skipDuplicates;

    private HashMap columnIndex; // index of Integer array indexes to each name
    private Hashtable<String, String> pathNames; // mapping from path names to column names
    /**
     * Node that receives values; pushNode moves it down to a new child and ascendToParent moves it
     * back up.
     */
    private PathNode currentNode;
    /**
     * Rows finished by flattening, consumed front-first by nextRow.
     */
    private Vector<Vector> rows;
    private Hashtable<String, Integer> nameIndex; // index of Integer array index for name
    private Hashtable<String, Vector<Integer>> pendingRowIndices; // column indices for each node
    private Vector<Integer> currentIndices; // column indices of the current node

    // column indices holding a null value in the current node
    Vector<Integer> nullIndices = new Vector<>();
    /**
     * Set when an explicit null is recorded and cleared when nullIndices empties, so setValueAt
     * can skip the search when none are pending.
     */
    boolean hasNullIndices = false;

    /**
     * Starts at an empty root PathNode with ELEMENT_MODE, VECTOR_STYLE, a '.' separator, a comma
     * delimiter, lower-cased keys and a 250000 row limit.
     */
    public ColumnMapper() throws InfoException
    {
        pathMode = ELEMENT_MODE;
        outputStyle = VECTOR_STYLE;
        separator = '.';
        valueDelimiter = ",";
        lowerCaseKeys = true;
        collectNames = false;
        usingSharedMap = false;
        skipDuplicates = false;
        headerMode = NONE_MODE;
        depth = 0;
        rowLimit = 250000;
        columnIndex = new HashMap();
        currentNode = new PathNode();
        rows = new Vector<>();
        nameIndex = new Hashtable<>();
        pendingRowIndices = new Hashtable<>();
        pathNames = new Hashtable();
    }

    public void setPathMode(int pMode)
    {
        pathMode = pMode;
    }

    public void setOutputStyle(int s)
    {
        outputStyle = s;
    }

    public void setLowerCaseKeys(boolean v)
    {
        lowerCaseKeys = v;
    }

    public void setSkipDuplicates(boolean v)
    {
        skipDuplicates = v;
    }

    public void setHeaderMode(int hm)
    {
        headerMode = hm;
    }

    public void setHeaderModeFromName(String s)
    {
        // Matches case-insensitively through PlatformUtil; a name other than none, parent or full
        // leaves the mode unchanged.
        if (PlatformUtil.equalsIgnoreCase(s, "none"))
        {
            headerMode = NONE_MODE;
        }
        else if (PlatformUtil.equalsIgnoreCase(s, "parent"))
        {
            headerMode = PARENT_MODE;
        }
        else if (PlatformUtil.equalsIgnoreCase(s, "full"))
        {
            headerMode = FULL_MODE;
        }
    }

    public void setDepth(int dpth)
    {
        // Negative depths are ignored, keeping the previous value.
        if (dpth < 0)
        {
            return;
        }
        depth = dpth;
    }

    public void setSeparator(char c)
    {
        separator = c;
    }

    public void setValueDelimiter(String s)
    {
        valueDelimiter = s;
    }

    public void setCollectNames(boolean b)
    {
        collectNames = b;
    }

    public void setRowLimit(int n)
    {
        // Zero or negative limits are ignored, so the limit stays positive.
        if (n <= 0)
        {
            return;
        }
        rowLimit = n;
    }

    public void setColumnIndex(HashMap map)
    {
        // Marks the map as shared. After this, addColumnMapping reuses any path already present,
        // writes synchronize on the map, and reset keeps the map instead of replacing it.
        columnIndex = map;
        usingSharedMap = true;
    }

    public void setNameIndex(Hashtable<String, Integer> table)
    {
        nameIndex = table;
    }

    public char getSeparator()
    {
        return separator;
    }

    public String getCurrentName()
    {
        return currentNode.getName();
    }

    public HashMap getColumnIndex()
    {
        return columnIndex;
    }

    public Hashtable<String, String> getPathNames()
    {
        return pathNames;
    }

    public boolean hasRows()
    {
        return (rows.size() > 0);
    }

    public Vector nextRow()
    {
        // Removes and returns the oldest row. The queue must not be empty, so call hasRows first;
        // Vector.get(0) throws on an empty vector.
        Vector<Object> row = rows.get(0);
        rows.removeElementAt(0);
        return row;
    }

    public Vector getCurrentValues()
    {
        // A current node with an empty name yields a new empty Vector instead of the node's
        // values.
        if (currentNode != null && !PlatformUtil.isEmpty(currentNode.getName()))
        {
            return currentNode.getValues();
        }
        return new Vector();
    }

    public boolean hasParent()
    {
        return (currentNode.getParent() != null);
    }

    private boolean nodeHasParent(PathNode node)
    {
        return (node.getParent() != null);
    }

    public void pushNode(String nodeName)
    {
        // Each distinct node name owns one index list in pendingRowIndices, so repeated elements
        // with the same name share their column indices.
        if (pendingRowIndices.containsKey(nodeName))
        {
            // restore the row index with the previous indices
            currentIndices = pendingRowIndices.get(nodeName);
            // Pushing the name of the node that is already current reuses that node instead of
            // nesting a copy of it.
            if (currentNode.getName().equals(nodeName))
            {
                return;
            }
        }
        else
        {
            // At the root, indices gathered so far are kept under the empty-string key before
            // currentIndices is replaced by the new node's list.
            if (!hasParent() && currentIndices != null && currentIndices.size() > 0)
            {
                pendingRowIndices.put("", currentIndices);
            }

            currentIndices = new Vector<>();
            pendingRowIndices.put(nodeName, currentIndices);
        }

        // The new node becomes a child of the current one, so the tree mirrors the nesting of push
        // calls.
        PathNode node = new PathNode();

        node.setName(nodeName);
        node.setParent(currentNode);
        currentNode.addChild(node);
        currentNode = node;
        return;
    }

    public void closeCurrentNode() throws InfoException
    {
        ascendToParent(currentNode.getName(), false);
    }

    public void closeNode(String nodeName) throws InfoException
    {
        ascendToParent(nodeName, false);
    }

    public void removeCurrentNode() throws InfoException
    {
        // Unlike closeCurrentNode, passes delete as true, so even at the root the null tracking is
        // updated and the root is flattened.
        ascendToParent(currentNode.getName(), true);
    }

    public void ascendToParent(String nodeName, boolean delete) throws InfoException
    {
        // At the root with delete false nothing happens; otherwise the mapper steps up one level
        // when it can.
        if (!hasParent())
        {
            if (!delete)
            {
                return;
            }
        }
        else
        {
            currentNode = currentNode.getParent();
        }

        // remove the indices for the current node from the NullColumn Indices Vector for Sparse index
        if (hasNullIndices)
        {
            // currentIndices still holds the closed node's columns here, so their pending null
            // marks are dropped before the list is swapped for the parent's.
            for (int colIndex : currentIndices)
            {
                nullIndices.removeElement(colIndex);
            }
            if (nullIndices.size() == 0)
            {
                hasNullIndices = false;
            }
        }

        // Reaching the root means a top-level subtree is complete, so it is turned into rows and
        // the index list is cleared. Below the root, the parent's list is restored by its name.
        if (!hasParent())
        {
            flattenNode(currentNode);
            currentIndices = null;
        }
        else
        {
            currentIndices = pendingRowIndices.get(currentNode.getName());
        }
    }

    public void mapColumn(String columnName, String nodeName) throws InfoException
    {
        mapColumnWithPath(columnName, null, nodeName);
    }

    public void mapColumnWithPath(String columnName, String aPath, String nodeName) throws InfoException
    {
        addColumnMapping(columnName, null, aPath, nodeName);
    }

    public void addColumnMapping(String columnName, String columnPrefix, String aPath, String nodeName) throws InfoException
    {
        // columnName is the caller's key in nameIndex; a key seen before skips all naming work and
        // goes straight to the final else branch.
        String columnIndexName = columnName;
        int columnIndexVal = -1;
        boolean fullHeader = false;
        int nPaths = 0;
        if (!nameIndex.containsKey(columnIndexName))
        {
            // Without an explicit path, the name comes from columnNameFor and the header mode
            // decides the prefixing: FULL_MODE adds every parent segment and PARENT_MODE adds one.
            if (PlatformUtil.isEmpty(aPath))
            {
                fullHeader = (headerMode == FULL_MODE);
                nPaths = (headerMode == PARENT_MODE) ? 1 : 0;
                aPath = PlatformUtil.normalizeName(columnNameFor(columnIndexName));
            }
            if (!PlatformUtil.isEmpty(columnPrefix))
            {
                aPath = columnPrefix + aPath;
            }
            if (lowerCaseKeys)
            {
                aPath = aPath.toLowerCase();
            }

            // With skipDuplicates or a shared map, a path that is already mapped keeps its index
            // and the new name just points at it.
            if ((skipDuplicates || usingSharedMap) && columnIndex.containsKey(aPath))
            {
                // already added this node.  don't add again.
                columnIndexVal = (Integer) columnIndex.get(aPath);
                putNameIndex(columnIndexName, columnIndexVal);
            }
            else
            {
                String aName = getCurrentName();
                // Cuts depth leading segments off the node name. Example with depth 1 and name
                // "/a/b/c": pos starts at 1 and the next '/' is at 2, so the name becomes "/b/c".
                // When the segments run out exactly at depth the name becomes empty, and when
                // depth is larger still the name is kept whole.
                if (fullHeader && depth > 0)
                {
                    int level = depth;
                    int pos = 0;
                    if (aName.startsWith("/"))
                    {
                        pos = 1;
                    }
                    while (level > 0)
                    {
                        int npos = aName.indexOf('/', pos + 1);
                        if (npos == -1)
                        {
                            pos = aName.length();
                            level--;
                            break;
                        }
                        pos = npos;
                        level--;
                    }

                    if (level == 0)
                    {
                        aName = aName.substring(pos);
                    }
                }
                // Prefixes parent segments of the node name to the path, one per pass, while
                // PARENT_MODE still has a segment to add, FULL_MODE is on, or the candidate is
                // already taken. Each pass takes everything after the cut, so with node "/b/c" and
                // path "x" the first pass gives "c.x" and a second gives "b.c.x". The loop ends
                // when no '/' is left.
                String workPath = aPath;
                String curName = aName;
                while (curName.indexOf('/') > -1 && (nPaths > 0 || fullHeader || columnIndex.containsKey(workPath)))
                {
                    nPaths--;
                    int index = curName.lastIndexOf('/');
                    curName = curName.substring(0, index);
                    workPath = toSafeName(aName.substring(index + 1), separator) + separator + aPath;
                    if (lowerCaseKeys)
                    {
                        workPath = workPath.toLowerCase();
                    }
                }
                // In FULL_MODE a node name of "/" yields an empty segment and a leading '.', which
                // is removed here.
                if (fullHeader && workPath.startsWith("."))
                {
                    workPath = workPath.substring(1);
                }
                aPath = workPath;

                // A new column gets the next free index, equal to the map size, so indices run 0,
                // 1, 2 in order of first sight.
                columnIndexVal = columnIndex.size();
                // Reuses the existing index whenever the path is already mapped, as happens
                // with a shared map filled by another mapper.
                if (columnIndex.containsKey(aPath))
                {
                    // assign the existing mapping for each path name
                    columnIndexVal = (Integer) columnIndex.get(aPath);
                }

                putNameIndex(columnIndexName, columnIndexVal);
                putColumnIndex(aPath, columnIndexVal);
            }
            // Stops with an InfoException once more than 250000 columns are mapped.
            if (columnIndex.size() > 250000)
            {
                throw new InfoException("OutputNode", "Too many columns have been identified.  Please ensure your path is set correctly based on the file structure.");
            }

            // The index is recorded for the current node so flattening can later copy its columns
            // into the rows its descendants produce.
            if (currentIndices == null)
            {
                currentIndices = new Vector<>();
            }
            currentIndices.add(columnIndexVal);

            // pathNames maps the final path back to the caller's column name only after
            // setCollectNames(true).
            if (collectNames)
            {
                pathNames.put(lowerCaseKeys ? aPath.toLowerCase() : aPath, columnIndexName);
            }
        }
        else
        {
            columnIndexVal = nameIndex.get(columnIndexName);
        }
        // The fourth argument, named nodeName here, is what gets stored as the cell value. The map
        // size is passed so rows grow to hold every known column.
        appendValue(currentNode, columnIndexVal, columnIndex.size(), nodeName);
    }

    /**
     * Stores the column index for a path, synchronizing on the map when it is shared.
     */
    private void putColumnIndex(String aPath, int columnIndexVal)
    {
        // Only a shared map is locked, since other mappers may write to it at the same time; a
        // private map is written directly.
        if (usingSharedMap)
        {
            synchronized (columnIndex)
            {
                columnIndex.put(lowerCaseKeys ? aPath.toLowerCase() : aPath, columnIndexVal);
            }
        }
        else
        {
            columnIndex.put(lowerCaseKeys ? aPath.toLowerCase() : aPath, columnIndexVal);
        }
    }

    private void putNameIndex(String aName, int columnIndexVal)
    {
        // Follows the same locking rule as putColumnIndex, keyed on whether the column map is
        // shared.
        if (usingSharedMap)
        {
            synchronized (nameIndex)
            {
                nameIndex.put(aName, columnIndexVal);
            }
        }
        else
        {
            nameIndex.put(aName, columnIndexVal);
        }
    }

    public void nullifyColumn(String colName) throws InfoException
    {
        // Unknown names are ignored. The cell is cleared in the current node only if its values
        // reach that index, and at the root it is also cleared in every flattened row.
        if (nameIndex.containsKey(colName))
        {
            int columnIdx = nameIndex.get(colName);
            if (currentNode.getValues().size() > columnIdx)
            {
                currentNode.getValues().setElementAt(null, columnIdx);
            }
            if (!hasParent())
            {
                for (int nRows = 0; nRows < rows.size(); nRows++)
                {
                    (rows.get(nRows)).setElementAt(null, columnIdx);
                }
            }
        }
    }

    private void appendValue(PathNode node, int columnIdx, int colCount, String value) throws InfoException
    {
        // Writes into the current node, where null tracking applies.
        setValueAt(node.getValues(), columnIdx, colCount, value, true);
        // At the root, the value is also pushed into every row already flattened and not yet read,
        // without null tracking.
        if (!hasParent())
        {
            // this is the top node, so need to set the value in the output row
            for (int nRows = 0; nRows < rows.size(); nRows++)
            {
                Vector row = rows.get(nRows);
                setValueAt(row, columnIdx, colCount, value, false);
            }
        }
    }

    private void setValueAt(Vector row, int columnIdx, int colCount, String value, boolean isCurrentNode)
            throws InfoException
    {
        // Pads the row with nulls up to the column count so columnIdx is a valid position; with 3
        // known columns, a new row of size 0 becomes size 3.
        if (colCount >= row.size())
        {
            row.ensureCapacity(colCount);
            row.setSize(colCount);
        }

        // A null slot is either never written or holds an explicit null; nullIndices tells the two
        // apart for the current node.
        Object oldVal = row.get(columnIdx);
        if (oldVal == null)
        {
            int nullColIndex = -1;
            if (isCurrentNode)
            {
                // Investigate to Check if the indices is in the Sparse Map!
                nullColIndex = (hasNullIndices) ? nullIndices.indexOf(columnIdx) : -1;
            }

            // The slot held an explicit null, so the new value is combined with it instead of
            // replacing it: "[null],v" in CONCAT_STYLE, or a two-element Vector of null and v.
            if (nullColIndex >= 0)
            {
                // the column already held a null value, so combine it with the new one
                if (outputStyle == CONCAT_STYLE)
                {
                    if (value == null)
                    {
                        value = "[null]";
                    }
                    row.setElementAt("[null]" + valueDelimiter + value, columnIdx);
                }
                else
                {
                    Vector array = new Vector(2);
                    array.add(null);
                    array.add(value);
                    row.setElementAt(array, columnIdx);
                }

                // Now remove the sparse indices
                if (isCurrentNode)
                {
                    nullIndices.remove(nullColIndex);
                    if (nullIndices.size() == 0)
                    {
                        hasNullIndices = false;
                    }
                }
            }
            else
            {
                // An empty slot just takes the value. An explicit null written to the current node
                // is remembered, so a later value is appended after it.
                row.setElementAt(value, columnIdx);

                if (isCurrentNode && value == null)
                {
                    nullIndices.add(columnIdx);
                    hasNullIndices = true;
                }
            }
        }
        else if (oldVal instanceof Vector)
        {
            ((Vector) oldVal).add(value);
        }
        else
        {
            // A single existing value is joined with the new one. In CONCAT_STYLE with ",", "a"
            // then "b" gives "a,b". In VECTOR_STYLE it becomes a Vector ["a", "b"], and later
            // values are appended to that Vector.
            if (outputStyle == CONCAT_STYLE)
            {
                if (value == null)
                {
                    value = "[null]";
                }
                row.setElementAt(((String) oldVal) + valueDelimiter + value, columnIdx);
            }
            else
            {
                Vector array = new Vector(2);
                array.add((String) oldVal);
                array.add(value);
                row.setElementAt(array, columnIdx);
            }
        }
    }

    /**
     * flattens the given node and its children into the output rows
     */
    private void flattenNode(PathNode node) throws InfoException
    {
        flattenInto(node, rows, null);
    }

    /**
     * Builds rows for the node's subtree into rowsVector. headerVector, when set, holds rows from
     * an earlier sibling group that each leaf is combined with.
     */
    private void flattenInto(PathNode node, Vector<Vector> rowsVector, Vector<Vector> headerVector) throws InfoException
    {
        int nChild = node.getChildren().size();
        if (nChild > 0)
        {
            // In grouping mode, consecutive children with the same name form a group. When the
            // name changes, the rows built so far become headerVector and a fresh list starts, and
            // only the last list is added to rowsVector. So with children a, a, b, where the a's
            // give rows r1 and r2 and b is a leaf, the result is r1+b and r2+b.
            if (node.groupsChildren())
            {
                Vector<Vector> subrows = new Vector<>();
                String lastNode = node.getChildren().get(0).getName();
                for (int nodeInd = 0; nodeInd < nChild; nodeInd++)
                {
                    PathNode child = node.getChildren().get(nodeInd);
                    if (!lastNode.equals(child.getName()))
                    {
                        lastNode = child.getName();
                        headerVector = subrows;
                        subrows = new Vector<>();
                    }

                    int nRows = subrows.size();
                    flattenInto(child, subrows, headerVector);
                    for (int n = nRows; n < subrows.size(); n++)
                    {
                        //if flattening genereted more rows, update the rows with added values
                        fillRowWithIndices(subrows.get(n), node.getValues(), node.getName());
                    }
                }

                nChild = subrows.size();
                // checkRowLimit runs before the rows are added, so an oversized result is rejected
                // before rowsVector grows.
                checkRowLimit(rowsVector, nChild);
                for (int n = 0; n < nChild; n++)
                {
                    rowsVector.add(subrows.get(n));
                }
                subrows.clear();
            }
            else
            {
                // Without grouping, each child's rows go straight into rowsVector and then receive
                // this node's own column values.
                for (int nodeInd = 0; nodeInd < nChild; nodeInd++)
                {
                    int nRows = rowsVector.size();
                    flattenInto(node.getChildren().get(nodeInd), rowsVector, headerVector);
                    for (int n = nRows; n < rowsVector.size(); n++)
                    {
                        fillRowWithIndices(rowsVector.get(n), node.getValues(), node.getName());
                    }
                }
            }
        }
        else if (headerVector != null)
        {
            // A leaf under a group yields one row per header row. Each header row is copied and
            // overlaid with the leaf's values, so the headers stay unchanged for later leaves.
            nChild = headerVector.size();
            checkRowLimit(rowsVector, nChild);
            for (int n = 0; n < nChild; n++)
            {
                rowsVector.add(copyRowWithIndices(headerVector.get(n), node.getValues(), node.getName()));
            }
        }
        else
        {
            // A leaf with no header contributes its own values Vector as a row; in ATTRIBUTE_MODE,
            // an empty values Vector adds no row.
            if (pathMode == ATTRIBUTE_MODE)
            {
                if (node.getValues().size() > 0)
                {
                    checkRowLimit(rowsVector, 1);
                    rowsVector.add(node.getValues());
                }
            }
            else
            {
                checkRowLimit(rowsVector, 1);
                rowsVector.add(node.getValues());
            }
        }
        // node.clear() is called only after the node's rows have been built.
        node.clear();
    }

    private Vector copyRowWithIndices(Vector row, Vector values, String nodeName)
    {
        // Returns a new row and leaves the header row untouched. The row is sized to cover values
        // and the last index listed for nodeName, and each listed column is set from values, or
        // null when values is too short.
        Vector aRow = new Vector();
        aRow.addAll(row);

        int valSize = values.size();
        if (valSize > aRow.size())
        {
            aRow.setSize(valSize);
        }

        Vector<Integer> indices = pendingRowIndices.get(nodeName);
        if (indices != null)
        {
            valSize = indices.size();
            if (valSize > 0)
            {
                if (indices.get(valSize - 1) >= aRow.size())
                {
                    aRow.setSize(indices.get(valSize - 1) + 1);
                }
            }
            for (int aIndex : indices)
            {
                if (aIndex >= values.size())
                {
                    aRow.setElementAt(null, aIndex);
                    continue;
                }
                aRow.setElementAt(values.get(aIndex), aIndex);
            }
        }
        return aRow;
    }

    private void fillRowWithIndices(Vector row, Vector values, String nodeName)
    {
        // Works like copyRowWithIndices but writes into row in place. It is used on rows a child
        // has just produced, so each ancestor's columns appear in every descendant row.
        int valSize = values.size();
        if (valSize > row.size())
        {
            row.setSize(valSize);
        }

        // The list is looked up by node name, so every node of that name contributes the same
        // columns.
        Vector<Integer> indices = pendingRowIndices.get(nodeName);

        if (indices != null)
        {
            valSize = indices.size();
            if (valSize > 0)
            {
                if (indices.get(valSize - 1) >= row.size())
                {
                    row.setSize(indices.get(valSize - 1) + 1);
                }
            }

            for (int aIndex : indices)
            {
                if (values.size() <= aIndex)
                {
                    row.setElementAt(null, aIndex);
                    continue;
                }
                row.setElementAt(values.get(aIndex), aIndex);
            }
        }
    }

    private void checkRowLimit(Vector row, int total) throws InfoException
    {
        // Throws when adding total rows would pass rowLimit; with the default 250000, a list of
        // 249999 rows accepts one more row but not two.
        if (row.size() + total > rowLimit)
        {
            throw new InfoException("OutputNode", "Over " + rowLimit + " flattened rows would be generated from a single element. Please choose a different DataModel or increase the FlattenRowLimit");
        }
    }

    public void reset() throws InfoException
    {
        // A shared map and its name table are kept because other mappers rely on them; a private
        // map is replaced and the names are cleared.
        if (!usingSharedMap)
        {
            columnIndex = new HashMap();
            nameIndex.clear();
        }
        rows.clear();
        pendingRowIndices.clear();
        if (currentIndices != null)
        {
            currentIndices.clear();
        }
        // The old root tree is cleared and a new root node takes its place, so the next push
        // starts a fresh tree.
        currentNode.clear();
        currentNode = new PathNode();
    }

    /**
     * Returns safe form of the specified path.
     * Depending on the path mode, this is generally
     * the last element of the path with '/' replaced by the separator.
     */

    public String columnNameFor(String path)
    {
        int cIdx, nIdx;
        String name = "/"; // set root node name
        String str;
        // Below the root, the name is taken relative to the current node: cIdx and nIdx are the
        // last '/' in the node name and in path.
        if (hasParent())
        {
            cIdx = currentNode.getName().lastIndexOf('/');
            nIdx = path.lastIndexOf('/');

            if (cIdx == nIdx)
            {
                if (pathMode == ATTRIBUTE_MODE)
                {
                    if (nIdx == 0)
                    {
                        name = path.substring(1); // skip over the leading '/'
                    }
                    else
                    {
                        int aIdx = path.lastIndexOf('@') + 1;
                        if (aIdx > nIdx)
                        {
                            str = path.substring(aIdx);
                            return toSafeName(str, separator);
                        }
                    }
                }
                else
                {
                    if (path.endsWith("/*"))
                    {
                        str = path.substring(0, nIdx);
                        nIdx = str.lastIndexOf('/');
                        name = str.substring(nIdx + 1);
                    }
                    else
                    {
                        name = path.substring(nIdx + 1);
                    }
                }
            }
            // The path is deeper than the node name: the text after the node's last '/' is taken
            // and its first segment dropped. Example with node "/a/b" and path "/a/b/c/d": str is
            // "b/c/d" and the name becomes "c/d", later "c.d".
            if (nIdx > cIdx)
            {
                // A path ending with '/' skips this and keeps the default name "/".
                if (nIdx != path.length() - 1)
                {
                    str = path.substring(cIdx + 1);
                    // In ATTRIBUTE_MODE directly under a node whose name is a single character,
                    // the text is kept whole, first segment included.
                    if (pathMode != ATTRIBUTE_MODE
                            || currentNode.getName().length() > 1)
                    {
                        nIdx = str.indexOf('/');
                        name = str.substring(nIdx + 1);
                    }
                    else
                    {
                        name = str;
                    }
                }
            }
        }
        else
        {
            // At the root, the whole path is the name.
            name = path;
        }

        // An '@' inside the name becomes the separator, so "x@id" turns into "x.id"; an '@' at
        // position 0 is left as is.
        if (pathMode == ATTRIBUTE_MODE && name.indexOf('@') > 0)
        {
            name = PlatformUtil.replace(name, "@", "" + separator);
        }
        return ColumnMapper.toSafeName(name, separator);
    }

    /**
     * Transforms a path name to a safe-for-storage form.
     */

    public static String toSafeName(String path, char separator)
    {
        // The output is never longer than the input, so a buffer of equal length suffices, and j
        // counts the chars written.
        char[] safe = new char[path.length()];

        int j = 0;
        boolean slash = false;
        char c;
        for (int i = 0; i < path.length(); i++)
        {
            c = path.charAt(i);
            switch (c)
            {
                case '\\':
                case '/':
                    //careful with the slashi -- allow for escaping
                    if (j != 0 && safe[j - 1] == '\\' && !slash)
                    {
                        j--;
                        safe[j] = c;
                        slash = true;
                        j++;
                        break;
                    }

                    //a slash is replaced with the separator, a backslash is kept
                    safe[j] = (c == '\\') ? c : separator;
                    j++;
                    slash = false;
                    break;
                // '[' becomes the separator and ']' is dropped, so with '.' the name "a[0]"
                // becomes "a.0".
                case '[':
                    slash = false;
                    safe[j] = separator;
                    j++;
                    break;
                case ']':
                    // drop it
                    slash = false;
                    break;
                default:
                    slash = false;
                    safe[j] = c;
                    j++;
                    break;
            }
        }//end for

        return new String(safe, 0, j);
    } //end toSafeName

    /**
     Appends a child path to a parent path.
     @param parent the parent path
     @param child the child to be appended
     @return the combined path
     */
    public static String joinPath(String parent, String child)
    {
        // Joins with a single '/': parent "/a" and child "b" give "/a/b". No slashes are trimmed,
        // so "/a/" gives "/a//b".
        child = parent + "/" + child;
        return child;
    }
}
