/*
 * Exercises the REST schema's OData client, its scripts and SQL through the engine against a local
 * HTTP server, StandIn, started once for the class. Its base URL gives the site and _api roots.
 * Tests either call ODataClient or a job on a RequestContext, whose inputs play script parameters
 * and whose callback collects rows, or run SQL on a ConnectionContext and read the Table with
 * rows. StandIn's request log, read through requests(), shows which URLs a statement sent, counted
 * from a size taken before it. The server's data is shared by every test, and several tests delete
 * what they add.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST schema's OData stack against the SharePoint stand-in of stubs/ (its _api, on loopback). */
class SharePointRestTest {
    /**
     * One server for the whole class, created in start and stopped in stop.
     */
    static StandIn standIn;
    static String site;
    static String api;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        site = standIn.base + "/sites/demo";
        // api ends with a slash, so tests append relative paths such as web/lists directly.
        api = site + "/_api/";
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    static ConnectionContext connect() throws Exception {
        return new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';Schema=REST");
    }

    /** A context with the inputs (name, value pairs; a name ending in '#' adds a value) over the connection's settings, collecting its rows. */
    static RequestContext context(List<ParamSet> rows, String... inputs) throws Exception {
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < inputs.length; i += 2) {
            // A trailing # marks a repeated input. addValue adds one more value under the bare
            // name, whereas set gives the name a single value.
            if (inputs[i].endsWith("#")) {
                in.addValue(inputs[i].substring(0, inputs[i].length() - 1), inputs[i + 1]);
            } else {
                in.set(inputs[i], inputs[i + 1]);
            }
        }
        ConnectionContext conn = connect();
        // Every row the client pushes has its params appended to the caller's list, and the
        // connection is stored as the connection attribute.
        RequestContext rc = new RequestContext(in, conn.getSettings(), r -> rows.add(r.getParams()));
        rc.setAttribute("connection", conn);
        return rc;
    }

    /**
     * Takes one named value from each row, keeping row order.
     */
    static List<String> column(List<ParamSet> rows, String name) {
        List<String> out = new ArrayList<>();
        for (ParamSet r : rows) {
            out.add(r.getValue(name));
        }
        return out;
    }

    @Test
    void queryPushesFilterOrderAndTopAndFollowsNextLinks() throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        String items = api + "web/lists/GetByTitle('Tasks')/items";
        // Filter, order, column list and top=2 go in as inputs. Only Id, Title and Priority come
        // back, so Status is absent although it was filtered on.
        RequestContext rc = context(rows, "url", items, "filter", "Status eq 'Open' and Priority le 2", "orderby", "Priority desc,Title", "select", "Id,Title,Priority", "top", "2");
        new ODataClient(rc).query(items, "entityhref", "GET");
        assertEquals(List.of("Collect feedback", "Fix login bug"), column(rows, "Title"));
        assertNull(rows.get(0).getValue("Status"));
        // odata:id is the item's own URL: the collection URL with the key in parentheses.
        assertEquals(items + "(11)", rows.get(0).getValue("odata:id"));
        // The next link's skip token is URL-encoded and carries p_ID=5, the Id of the page's last
        // row, Fix login bug.
        String next = rows.get(0).getValue("meta:nextpage");
        assertTrue(next.contains("$skiptoken=Paged%3DTRUE%26p_ID%3D5"), next);

        rows.clear();
        // directurl replays the next link as it stands, so the second call gets the following two
        // matches without restating the query.
        rc = context(rows, "directurl", next);
        new ODataClient(rc).query(items, "entityhref", "GET");
        assertEquals(List.of("Ship beta", "Triage issues"), column(rows, "Title"));
    }

    @Test
    void insertUpdateAndDeleteOneItem() throws Exception {
        String list = api + "web/lists/GetByTitle('Tasks')/";
        List<ParamSet> rows = new ArrayList<>();
        // schemanamespace and entityname name the entity type, and the # inputs give two
        // properties, Title as Edm.String and Priority as Edm.Double.
        RequestContext rc = context(rows, "url", list, "entityset", "items", "schemanamespace", "SP.Data", "entityname", "TasksListItem",
            "propertyname#", "Title", "propertyvalue#", "Write tests", "propertytype#", "Edm.String",
            "propertyname#", "Priority", "propertyvalue#", "2", "propertytype#", "Edm.Double");
        new ODataClient(rc).insert(null);
        assertEquals("Write tests", rows.get(0).getValue("Title"));
        String id = rows.get(0).getValue("odata:id");
        assertTrue(id.matches(".*/items\\(\\d+\\)"), id);

        rows.clear();
        // The update addresses the item by its odata:id URL and carries only the changed Status
        // property.
        rc = context(rows, "id", id, "etag", "\"1\"", "schemanamespace", "SP.Data", "entityname", "TasksListItem",
            "propertyname#", "Status", "propertyvalue#", "Closed", "propertytype#", "Edm.String");
        new ODataClient(rc).update(null);
        assertEquals("true", rows.get(0).getValue("success"));
        // The etag has moved on, so a second update with the old one is refused.
        RequestContext stale = context(new ArrayList<>(), "id", id, "etag", "\"1\"", "propertyname#", "Status", "propertyvalue#", "Open", "propertytype#", "Edm.String");
        // The service answers the stale etag with HTTP 412, which reaches the caller as an
        // InfoException whose message holds the status.
        InfoException e = assertThrows(InfoException.class, () -> new ODataClient(stale).update(null));
        assertTrue(e.getMessage().contains("412"), e.getMessage());

        rows.clear();
        // url and directurl both name the one item, and the id mode reads that entity as a single
        // row.
        new ODataClient(context(rows, "url", id, "directurl", id)).query(id, "id", "GET");
        assertEquals("Closed", rows.get(0).getValue("Status"));

        new ODataClient(context(new ArrayList<>(), "id", id)).delete(null);
        // A second delete fails with EntityNotFoundException, carrying the service's own message.
        EntityNotFoundException gone = assertThrows(EntityNotFoundException.class, () -> new ODataClient(context(new ArrayList<>(), "id", id)).delete(null));
        assertTrue(gone.getMessage().contains("Item does not exist"), gone.getMessage());
    }

    @Test
    void badValueGivesTheServiceError() throws Exception {
        // Priority goes as a string the service can't resolve. setFormat(json) makes the error
        // message start with the status line and the service's text.
        RequestContext rc = context(new ArrayList<>(), "url", api + "web/lists/GetByTitle('Tasks')/", "entityset", "items", "format", "JSON",
            "propertyname#", "Priority", "propertyvalue#", "high", "propertytype#", "Edm.String");
        ODataClient client = new ODataClient(rc);
        client.setFormat("json");
        InfoException e = assertThrows(InfoException.class, () -> client.insert(null));
        assertTrue(e.getMessage().startsWith("400 Bad Request: A type named 'high' could not be resolved"), e.getMessage());
    }

    @Test
    void batchRunsEachChangeAndReadsEachResult() throws Exception {
        String items = api + "web/lists/GetByTitle('Tasks')/items";
        // A hand-built multipart body: the batch boundary wraps one changeset, and each part is an
        // HTTP POST with its own Content-ID.
        StringBuilder body = new StringBuilder("--batch_b1\r\nContent-Type: multipart/mixed; boundary=changeset_c1\r\n\r\n");
        String[] titles = {"Batch one", "Batch two"};
        for (int i = 0; i < titles.length; i++) {
            // i + 1 gives Priority 1 and 2 and Content-ID 1 and 2. Content-Length uses
            // json.length(), a char count that equals the byte count only while the titles stay
            // ASCII.
            String json = "{\"odata.type\":\"SP.Data.TasksListItem\",\"Title\":\"" + titles[i] + "\",\"Priority\":" + (i + 1) + "}";
            body.append("--changeset_c1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\nPOST ").append(items)
                .append(" HTTP/1.1\r\nContent-Type: application/json\r\naccept: application/json\r\nContent-ID: ").append(i + 1)
                .append("\r\nContent-Length: ").append(json.length()).append("\r\n\r\n").append(json).append("\r\n\r\n");
        }
        // Closes the changeset, then the batch. batchid b1 names the batch_b1 boundary the body
        // uses.
        body.append("--changeset_c1--\r\n\r\n--batch_b1--\r\n");
        List<ParamSet> rows = new ArrayList<>();
        new ODataClient(context(rows, "url", api, "postdata", body.toString(), "batchid", "b1")).executeBatch();
        assertEquals(List.of("Batch one", "Batch two"), column(rows, "Title"));
        assertNotNull(rows.get(1).getValue("Id"));

        // Turns only the second part's Priority into a string, so only that change fails.
        String bad = body.toString().replace("\"Priority\":2", "\"Priority\":\"x\"");
        rows.clear();
        // With continueonerror true, the first part still yields its row and the failed part
        // yields a row with error_message.
        new ODataClient(context(rows, "url", api, "postdata", bad, "batchid", "b1", "continueonerror", "true")).executeBatch();
        assertEquals("Batch one", rows.get(0).getValue("Title"));
        assertTrue(rows.get(1).getValue("error_message").contains("Cannot convert"), rows.get(1).toString());
        // With continueonerror false, the same failure is thrown as InvalidRequestException naming
        // the expected Edm.Double type.
        InvalidRequestException stop = assertThrows(InvalidRequestException.class,
            () -> new ODataClient(context(new ArrayList<>(), "url", api, "postdata", bad, "batchid", "b1", "continueonerror", "false")).executeBatch());
        assertTrue(stop.getMessage().contains("Edm.Double"), stop.getMessage());
    }

    @Test
    void metadataAndServiceDocument() throws Exception {
        ODataClient client = new ODataClient(context(new ArrayList<>(), "url", api));
        // readFeed(false) loads the $metadata model: OData version 3.0, the Tasks set typed
        // SP.Data.TasksListItem and keyed by Id.
        client.readFeed(false);
        Row model = client.getFeed();
        assertEquals(3.0, model.version);
        EntitySetInfo tasks = model.findEntitySet("Tasks");
        assertEquals("SP.Data.TasksListItem", tasks.entityType);
        assertEquals(List.of("Id"), model.findEntityType(tasks.entityType).keys);

        List<ParamSet> rows = new ArrayList<>();
        // The service document gives one row per list with title and href, in the server's order.
        new ODataClient(context(rows, "url", api)).fetchServiceDocument();
        assertEquals(List.of("Tasks", "Shared Documents"), column(rows, "title"));
        assertEquals(api + "web/lists/GetByTitle('Tasks')/items", rows.get(0).getValue("href"));
    }

    @Test
    void tablesThroughTheRestScripts() throws Exception {
        ConnectionContext conn = connect();
        // Table names come back sorted, unlike the service document. Property lookup ignores the
        // case of the table name, as tasks shows.
        TableMetadata tables = conn.getTableMetadata(null, null, "Tasks", true);
        assertEquals(List.of("Shared Documents", "Tasks"), tables.getTableNames());
        assertEquals(api + "web/lists/GetByTitle('Tasks')/items", tables.getProperty("Tasks", "other:TableHref"));
        assertEquals("EntitySet", tables.getProperty("tasks", "other:tablekind"));
        assertEquals("TABLE", tables.getProperty("Tasks", "TableType"));
        // Reading the tables records the detected format XML as a connection property.
        assertEquals("XML", conn.getProperty("_DetectedDataFormat"));

        // A URL naming the $metadata document lists its entity sets instead.
        conn.setProperty("URL", api + "$metadata");
        assertEquals(List.of("SharedDocuments", "Tasks"), conn.getListMetadata().getTableNames());
        assertEquals(api + "Tasks", conn.getListMetadata().getProperty("Tasks", "other:TableHref"));
        assertEquals("3.0", conn.getProperty("_DetectedODataVersion"));
    }

    /** With NavigationPropertiesAsViews each navigation property is a view, listed and read over its parent: one item's, or every item's expanded. */
    @Test
    void navigationPropertiesAsViews(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';Schema=REST;NavigationPropertiesAsViews=true");
        TableMetadata tables = conn.getListMetadata();
        // Each list gains one view per navigation property, named list_property, with the space
        // dropped from Shared Documents.
        assertEquals(List.of("Shared Documents", "SharedDocuments_AttachmentFiles", "Tasks", "Tasks_AttachmentFiles"), tables.getTableNames());
        assertEquals(api + "web/lists/GetByTitle('Tasks')/items/AttachmentFiles", tables.getProperty("Tasks_AttachmentFiles", "other:TableHref"));
        assertEquals("VIEW", tables.getProperty("Tasks_AttachmentFiles", "TableType"));
        Files.writeString(dir.resolve("n.txt"), "nav");
        // Attaches a file to item 5 so the view has a row to read, and the last line deletes it
        // again.
        conn.executeQuery("EXEC AddAttachment ListTitle = 'Tasks', ItemId = '5', FileName = 'n.txt', InputFilePath = ?", dir.resolve("n.txt").toString());
        // A view row carries the parent key as Tasks_Id, then the file name and its
        // server-relative path.
        assertEquals(List.of(List.of(5, "n.txt", "/sites/demo/Lists/Tasks/Attachments/5/n.txt")), rows(conn.executeQuery("SELECT * FROM Tasks_AttachmentFiles WHERE Tasks_Id = 5")));
        // Without Tasks_Id in the WHERE the view still finds the attachment, and the select list
        // cuts the row to two columns.
        assertEquals(List.of(List.of(5, "n.txt")), rows(conn.executeQuery("SELECT Tasks_Id, FileName FROM Tasks_AttachmentFiles WHERE FileName = 'n.txt'")));
        conn.executeQuery("EXEC DeleteAttachment ListTitle = 'Tasks', ItemId = '5', FileName = 'n.txt'");
    }

    @Test
    void smallHttpJobs() throws Exception {
        // Five bytes, the d_Length read back below.
        Path file = Files.createTempFile("note", ".txt");
        Files.writeString(file, "hello");
        List<ParamSet> rows = new ArrayList<>();
        // AttachmentUploader runs straight on a context and reports Status Success. This
        // attachment is not removed afterwards.
        context(rows, "ListTitle", "Tasks", "ItemId", "3", "FileName", "note.txt", "InputFilePath", file.toString()).run(new AttachmentUploader());
        assertEquals("Success", rows.get(0).getValue("Status"));

        rows.clear();
        // The JSON reply's d object comes back flattened into d_ prefixed names.
        context(rows, "url", api + "web/lists/GetByTitle('Tasks')/items(3)/AttachmentFiles('note.txt')", "requesttype", "GET").run(new JsonPostClient());
        assertEquals("note.txt", rows.get(0).getValue("d_FileName"));
        assertEquals("5", rows.get(0).getValue("d_Length"));

        rows.clear();
        // repeatElementXPath /feed/entry turns each entry of the XML feed into one row, with the
        // entry's properties as columns.
        context(rows, "url", "/_api/web/lists", "repeatElementXPath", "/feed/entry").run(new RequestExecutor());
        assertEquals(List.of("Tasks", "Shared Documents"), column(rows, "Title"));
        assertEquals("101", rows.get(1).getValue("BaseTemplate"));
    }

    /** The REST scripts' stored procedures through sharepointrestadoExecuteOperation, from SQL, on the stand-in's site. */
    @Test
    void storedProceduresThroughExecuteOperation(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ConnectionContext conn = connect();
        // runScript calls a script by file name, and the current user comes back as the first row.
        ParamSet me = conn.runScript("GETCURRENTUSER.RSB", "GET", null, null).get(0);
        assertEquals(List.of("4", "alice", "false"), List.of(me.getValue("Id"), me.getValue("Title"), me.getValue("IsSiteAdmin")));

        Files.writeString(dir.resolve("a.txt"), "attached");
        // The file name holds a space, and the download URL below spells it unencoded.
        assertEquals(List.of(List.of("Success")), rows(conn.executeQuery("EXEC AddAttachment ListTitle = 'Tasks', ItemId = '2', FileName = 'a b.txt', InputFilePath = ?", dir.resolve("a.txt").toString())));
        String url = site + "/Lists/Tasks/Attachments/2/a b.txt";
        conn.executeQuery("EXEC DownloadAttachment RemoteFile = ?, File = ?", url, dir.resolve("b.txt").toString());
        assertEquals("attached", Files.readString(dir.resolve("b.txt")));
        assertEquals(List.of(List.of("Success")), rows(conn.executeQuery("EXEC DeleteAttachment ListTitle = 'Tasks', ItemId = '2', FileName = 'a b.txt'")));
        // A second delete of the same attachment fails with a message naming the item, the list
        // and the file.
        InfoException gone = assertThrows(InfoException.class, () -> conn.executeQuery("EXEC DeleteAttachment ListTitle = 'Tasks', ItemId = '2', FileName = 'a b.txt'"));
        assertEquals("The item 2 of Tasks has no attachment a b.txt.", gone.getMessage());

        // a document uploaded into a server-relative folder, checked out, in (a new version) and deleted
        List<List<Object>> up = rows(conn.executeQuery("EXEC UploadDocument RelativeUrl = '/sites/demo/Shared Documents', FileName = 'r.txt', InputFilePath = ?", dir.resolve("a.txt").toString()));
        assertEquals(List.of("Success", "4"), up.get(0).subList(0, 2));
        // CheckOutDocument takes a library-relative URL, and a second check-out of the same file
        // is refused.
        assertEquals(List.of(List.of("Success")), rows(conn.executeQuery("EXEC CheckOutDocument RelativeURL = 'Shared Documents', DocumentName = 'r.txt'")));
        InfoException locked = assertThrows(InfoException.class, () -> conn.executeQuery("EXEC CheckOutDocument RelativeURL = 'Shared Documents', DocumentName = 'r.txt'"));
        assertTrue(locked.getMessage().contains("did not check out"), locked.getMessage());
        conn.executeQuery("EXEC CheckInDocument RelativeURL = 'Shared Documents', DocumentName = 'r.txt', Comment = 'v2'");
        // After the check-in with a comment, the item reads version 2.0.
        assertEquals(List.of(List.of("2.0")), rows(conn.executeQuery("SELECT _UIVersionString FROM [Shared Documents] WHERE Id = 4")));
        assertEquals(List.of(List.of("plan.docx")), rows(conn.executeQuery("SELECT FileLeafRef FROM [Shared Documents] WHERE FileLeafRef LIKE '%.docx'")));
        // The source path is server-relative and the destination library-relative, and both forms
        // are accepted.
        conn.executeQuery("EXEC CopyDocument SourceFileRelativeUrl = '/sites/demo/Shared Documents/r.txt', DestFileRelativeUrl = 'Shared Documents/r2.txt'");
        conn.executeQuery("EXEC DownloadDocument Library = 'Shared Documents', RemoteFile = 'r2.txt', File = ?", dir.resolve("c.txt").toString());
        assertEquals("attached", Files.readString(dir.resolve("c.txt")));
        // Both DeleteDocument forms are used: a server-relative folder with a trailing slash and a
        // library-relative one. Afterwards no item with Id 4 or more remains.
        conn.executeQuery("EXEC DeleteDocument RelativeURL = '/sites/demo/Shared Documents/', DocumentName = 'r.txt'");
        conn.executeQuery("EXEC DeleteDocument RelativeURL = 'Shared Documents', DocumentName = 'r2.txt'");
        assertTrue(rows(conn.executeQuery("SELECT Id FROM [Shared Documents] WHERE Id >= 4")).isEmpty());
    }

    // ---- SQL through the engine (Schema=REST): the reader sends what the service can run

    static List<String> requests() throws Exception {
        // Each request the server received, as text starting with the method and ending with the
        // path, the latest last.
        return standIn.getRequests();
    }

    /**
     * Reads the Table to its end, one list of values by column index per row. The Table is
     * consumed.
     */
    static List<List<Object>> rows(Table t) throws Exception {
        List<List<Object>> out = new ArrayList<>();
        while (t.next()) {
            List<Object> r = new ArrayList<>();
            for (int i = 0; i < t.getColumnCount(); i++) {
                r.add(t.getValue(i));
            }
            out.add(r);
        }
        return out;
    }

    @Test
    void selectSendsFilterOrderAndTop() throws Exception {
        ConnectionContext conn = connect();
        int before = requests().size();
        // Status is bound through ?. The rows show Id as an integer and Priority as a double.
        Table t = conn.executeQuery("SELECT Id, Title, Priority FROM Tasks WHERE Status = ? ORDER BY Priority DESC, Title LIMIT 3", "Open");
        assertEquals(List.of(List.of(3, "Set up build", 3.0), List.of(11, "Collect feedback", 2.0), List.of(5, "Fix login bug", 2.0)), rows(t));
        // The last request is the items page, so that is where the pushed query options appear.
        String get = requests().get(requests().size() - 1);
        assertTrue(get.contains("$filter=Status eq 'Open'") && get.contains("$orderby=Priority desc,Title") && get.contains("$top=3"), get);
        assertEquals(before + 3, requests().size(), "the tables, the $metadata for the columns, one page");
        // LIMIT 0 reads no rows (a $top of 0 would mean none)
        assertTrue(rows(conn.executeQuery("SELECT Id FROM Tasks WHERE Status = 'Open' LIMIT 0")).isEmpty());

        // a function of a column can't be sent: the engine filters it and sorts, the rest is pushed
        t = conn.executeQuery("SELECT Title FROM Tasks WHERE UPPER(Title) LIKE '%S' AND Id <= 12 ORDER BY Id DESC");
        // Among Ids up to 12, only these two titles end in S once upper-cased, and they come
        // ordered by Id descending.
        assertEquals(List.of(List.of("Triage issues"), List.of("Update docs")), rows(t));
        get = requests().get(requests().size() - 1);
        // The filter holds only the Id part, followed by further options, and no $orderby goes
        // out.
        assertTrue(get.contains("$filter=Id le 12&") && !get.contains("$orderby"), get);

        // the engine counts the rows of the filter it sent
        assertEquals(8, ((Number) rows(conn.executeQuery("SELECT COUNT(*) FROM Tasks WHERE Done = false AND Id <= 12")).get(0).get(0)).intValue());
        // The whole WHERE goes to the items URL as one parenthesised filter, and 8 rows come back
        // to be counted.
        assertTrue(requests().get(requests().size() - 1).contains("/items?$filter=(Done eq false and Id le 12)"), requests().toString());
    }

    @Test
    void selectFollowsNextLinksPastOnePage() throws Exception {
        // Pagesize=5 caps each page at five items, so twelve matches take three requests: Ids 1 to
        // 5, 6 to 10 and 11 to 12.
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';Schema=REST;Pagesize=5");
        int before = requests().size();
        List<List<Object>> r = rows(conn.executeQuery("SELECT Id FROM Tasks WHERE Priority >= 1 AND Id <= 12"));
        assertEquals(12, r.size());
        // Rows keep the pages' order and end with Id 12.
        assertEquals(List.of(12), r.get(11));
        List<String> pages = requests().subList(before, requests().size()).stream().filter(q -> q.contains("/items")).toList();
        assertEquals(3, pages.size(), pages.toString());
        // The first page sends $top=5, and the third follows a skip token that starts after Id 10,
        // the last Id of the second page.
        assertTrue(pages.get(0).contains("$top=5") && pages.get(2).contains("$skiptoken=Paged=TRUE&p_ID=10"), pages.toString());
    }

    /** The translation of a WHERE, ORDER BY and select list into OData query options. */
    @Test
    void queryOptionsTranslation() throws Exception {
        // Four columns of table T with Id as the only key. Each column's Edm type is stored under
        // other:internaldatatype.
        Column[] cols = {col("Id", java.sql.Types.INTEGER, "Edm.Int32", true), col("Title", java.sql.Types.VARCHAR, "Edm.String", false),
            col("Due", java.sql.Types.TIMESTAMP, "Edm.DateTime", false), col("Done", java.sql.Types.BOOLEAN, "Edm.Boolean", false)};
        QueryOptions o = options(cols, "SELECT Title FROM T WHERE (Id IN (1, 2) OR Id BETWEEN 5 AND 7) AND NOT Title LIKE 'a%' AND Due >= '2024-01-02 03:04:05' AND Done = 1");
        // IN becomes ORs of eq, BETWEEN a ge and le pair, and LIKE 'a%' startswith. A timestamp
        // becomes a datetime literal with T, and 1 on a boolean becomes true. Each AND or OR wraps
        // its pair in parentheses.
        assertEquals("(((((Id eq 1 or Id eq 2) or (Id ge 5 and Id le 7)) and not (startswith(Title,'a'))) and Due ge datetime'2024-01-02T03:04:05') and Done eq true)", o.getFilter());
        // not() holds where Title is null, SQL's NOT does not: the engine filters again, so no $top or $select
        assertEquals("", o.getSelect());
        assertFalse(o.supportsTop());
        // canTranslate reports that the whole WHERE is not fully sent.
        assertFalse(o.canTranslate(((QueryStatement) o.request.getElement()).getCriteria()));
        // <> becomes ne plus ne null, so rows whose Title is null drop out as they do in SQL.
        assertEquals("(Title ne 'x' and Title ne null)", options(cols, "SELECT * FROM T WHERE Title <> 'x'").getFilter());

        // a part that can't be sent is left to the engine: under AND alone, an OR whole, and then no $top or $select
        o = options(cols, "SELECT Title FROM T WHERE Title LIKE '%x%' AND (Id = 1 OR Id + 1 = 3) ORDER BY Id DESC");
        // LIKE '%x%' goes out as substringof, the OR holding Id + 1 stays with the engine, and
        // ORDER BY is still pushed.
        assertEquals("substringof('x',Title)", o.getFilter());
        assertFalse(o.supportsTop());
        assertEquals("", o.getSelect());
        assertEquals("Id desc", o.getOrderBy());
        // IS NULL on a non-key column gives no key URL and goes out as eq null.
        assertEquals("", options(cols, "SELECT * FROM T WHERE Title IS NULL").getKeyUrl("u/", "T", "u/T"));
        assertEquals("Title eq null", options(cols, "SELECT * FROM T WHERE Title IS NULL").getFilter());
        // An equality on the key, with the literal on either side, gives the key URL T(5).
        assertEquals("u/T(5)", options(cols, "SELECT * FROM T WHERE 5 = Id").getKeyUrl("u/", "T", "u/T"));
        // COUNT(*) with a filter only counts. COUNT of a column needs the rows, so it gets no
        // count mode.
        assertEquals("CountOnly", options(cols, "SELECT COUNT(*) FROM T WHERE Id > 2").getCountMode());
        assertEquals("", options(cols, "SELECT COUNT(Title) FROM T").getCountMode());
        // A string against the integer key fails while the filter is built, and the number error
        // is wrapped as the cause.
        WrappedException bad = assertThrows(WrappedException.class, () -> options(cols, "SELECT * FROM T WHERE Id = 'x'").getFilter());
        assertTrue(bad.getCause().getMessage().contains("not a number"), bad.getCause().getMessage());
    }

    static Column col(String name, int type, String edm, boolean key) {
        Column c = new Column("T", name, type);
        c.setKey(key);
        c.setProperty("other:internaldatatype", edm);
        return c;
    }

    /**
     * Parses the SQL into the options with these columns and no connection, so the translation can
     * be checked by itself.
     */
    static QueryOptions options(Column[] cols, String sql) throws Exception {
        QueryOptions o = new SharePointQueryOptions();
        o.setColumns(new ColumnCollection(cols));
        o.setRequest(SqlQuery.parse(sql));
        return o;
    }

    @Test
    void batchInsertThenSysIdentityUpdateAndDelete() throws Exception {
        ConnectionContext conn = connect();
        // Loads the table list first so that its requests fall before the counted range.
        conn.getListMetadata();
        int before = requests().size();
        // Two rows, one with a bound ?, go in a single POST to $batch, with none to the items URL.
        // The second row sends a NULL DueDate.
        assertEquals(2, conn.executeQuery("INSERT INTO Tasks (Title, Priority, Status, DueDate) VALUES ('Row one', 1, 'Open', '2025-01-02'), (?, 2, 'Open', NULL)", "Row two").getRowCount());
        List<String> sent = requests().subList(before, requests().size());
        assertEquals(1, sent.stream().filter(r -> r.startsWith("POST") && r.endsWith("/$batch")).count(), sent.toString());
        assertTrue(sent.stream().noneMatch(r -> r.startsWith("POST") && r.endsWith("/items")), sent.toString());

        // sys_identity holds one row per inserted item: its Id as a string, the operation, and a
        // null message on success.
        List<List<Object>> ids = rows(conn.executeQuery("SELECT Id, Operation, Message FROM sys_identity"));
        assertEquals(2, ids.size());
        assertEquals(List.of("INSERTED", "INSERTED"), List.of(ids.get(0).get(1), ids.get(1).get(1)));
        assertNull(ids.get(0).get(2));
        int first = Integer.parseInt((String) ids.get(0).get(0));
        int second = Integer.parseInt((String) ids.get(1).get(0));
        // The Ids are consecutive, in the order of the VALUES rows.
        assertEquals(first + 1, second);
        // The date-only literal reads back as a Timestamp at midnight.
        assertEquals(List.of(List.of(java.sql.Timestamp.valueOf("2025-01-02 00:00:00"))), rows(conn.executeQuery("SELECT DueDate FROM Tasks WHERE Id = ?", first)));

        // UPDATE by key, and by a WHERE the service filters by
        assertEquals(1, conn.executeQuery("UPDATE Tasks SET Status = 'Closed' WHERE Id = ?", first).getRowCount());
        assertEquals(1, conn.executeQuery("UPDATE Tasks SET Priority = 5 WHERE Title = 'Row two'").getRowCount());
        assertEquals(List.of(List.of("Closed", 1.0), List.of("Open", 5.0)),
            rows(conn.executeQuery("SELECT Status, Priority FROM Tasks WHERE Id >= ? ORDER BY Id", first)));
        // sys_identity now reports UPDATED, so it reflects the latest change statement.
        assertEquals("UPDATED", rows(conn.executeQuery("SELECT Operation FROM sys_identity")).get(0).get(0));

        // a DELETE by a filter with LIMIT deletes that many of the items found
        assertEquals(1, conn.executeQuery("DELETE FROM Tasks WHERE Id >= ? LIMIT 1", first).getRowCount());
        // The IN with one bound key removes the second item. Since nothing at or above first is
        // left afterwards, LIMIT 1 took the first.
        assertEquals(1, conn.executeQuery("DELETE FROM Tasks WHERE Id IN (?)", second).getRowCount());
        assertTrue(rows(conn.executeQuery("SELECT Id FROM Tasks WHERE Id >= ?", first)).isEmpty());
        // a key lookup of a deleted item reads no rows
        assertTrue(rows(conn.executeQuery("SELECT Title FROM Tasks WHERE Id = " + first)).isEmpty());
        // A lone key equality goes out as the key URL items(id), not as a filter.
        assertTrue(requests().get(requests().size() - 1).contains("/items(" + first + ")"), requests().toString());

        // a value the service can't take gives its error
        Exception e = assertThrows(Exception.class, () -> conn.executeQuery("INSERT INTO Tasks (Title, Priority) VALUES ('x', 'high')"));
        // The error's description carries the service's 400 status.
        assertTrue(ErrorFactory.describe(e).contains("400"), ErrorFactory.describe(e));
    }
    /** Without change sets each row is its own changeset, sent with continue-on-error: a bad row leaves the others in. */
    @Test
    void batchWithoutChangeSetsGoesOnPastABadRow() throws Exception {
        // UseChangeSets=false, with three rows below of which the middle one is bad.
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';Schema=REST;UseChangeSets=false");
        conn.executeQuery("INSERT INTO Tasks (Title, Priority) VALUES ('Row a', 1), ('Row b', 'high'), ('Row c', 3)");
        List<List<Object>> ids = rows(conn.executeQuery("SELECT Id, Message FROM sys_identity"));
        assertEquals(3, ids.size());
        // The failed row has no Id, and its message starts with the status and the service's text.
        assertNull(ids.get(1).get(0));
        assertTrue(((String) ids.get(1).get(1)).startsWith("400:A type named 'high'"), ids.toString());
        assertEquals(List.of(List.of("Row a"), List.of("Row c")), rows(conn.executeQuery("SELECT Title FROM Tasks WHERE Title LIKE 'Row _'")));
        // Removes the two rows that went in, by their Ids.
        conn.executeQuery("DELETE FROM Tasks WHERE Id IN (?, ?)", ids.get(0).get(0), ids.get(2).get(0));

        // in one changeset, ContinueOnError=false makes the bad row fail the statement
        ConnectionContext strict = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';Schema=REST;ContinueOnError=false");
        Exception e = assertThrows(Exception.class, () -> strict.executeQuery("INSERT INTO Tasks (Title, Priority) VALUES ('Row d', 1), ('Row e', 'high')"));
        assertTrue(ErrorFactory.describe(e).contains("'high'"), ErrorFactory.describe(e));
    }

    /** A script that pushes one row whose attributes are the _query values named. */
    static ParamSet readQueryItem(Map<String, Object> objects, String... names) throws Exception {
        // Builds a script, opening with RsbConnectionManagerTest.ns(), that copies each named
        // _query value into one pushed row, so the values are read as any script would read them.
        StringBuilder sb = new StringBuilder(RsbConnectionManagerTest.ns());
        for (String n : names) {
            sb.append("<rsb:set item=\"out\" attr=\"").append(n).append("\" value=\"[_query.").append(n).append("]\"/>");
        }
        List<ParamSet> rows = new ArrayList<>();
        // objects supplies _query, while the input and connection items are empty.
        new ScriptEngine(sb.append("<rsb:push item=\"out\"/></rsb:script>").toString()).run("GET", new ParamSet("_input"), new ParamSet("_connection"), objects, r -> rows.add(r.getParams()));
        return rows.get(0);
    }

    /** A SELECT through the REST data source hands sys_data its parts as the _query item, which the script reads by name. */
    @Test
    void selectHandsTheScriptsItsQueryItem() throws Exception {
        List<Map<String, Object>> handed = new ArrayList<>();
        // Records a copy of the objects map whenever a script call carries _query, then runs the
        // script unchanged.
        ConnectionContext conn = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';Schema=REST") {
            @Override
            public List<ParamSet> runScript(String name, String method, ParamSet inputs, Map<String, Object> objects) throws InfoException {
                if (objects != null && objects.containsKey("_query")) {
                    handed.add(new HashMap<>(objects));
                }
                return super.runScript(name, method, inputs, objects);
            }
        };
        String sql = "SELECT Id, Title FROM Tasks WHERE Status = 'Open' ORDER BY Priority DESC LIMIT 3";
        assertEquals(3, conn.executeQuery(sql).getRowCount());
        ParamSet q = readQueryItem(handed.get(0), "Table", "SelectColumns", "Criteria", "Orderby", "Groupby", "Limit", "Offset", "Isjoin", "Isschemaonly", "Insertselect");
        // Parts come as bracketed SQL text. Absent parts are empty strings, and the flags read
        // False.
        assertEquals(List.of("[Tasks]", "[Id], [Title]", "[Status] = 'Open'", "[Priority] DESC", "", "3", "", "False", "False", ""),
            List.of(q.get("Table"), q.get("SelectColumns"), q.get("Criteria"), q.get("Orderby"), q.get("Groupby"), q.get("Limit"), q.get("Offset"), q.get("Isjoin"), q.get("Isschemaonly"), q.get("Insertselect")));
    }

    /** The query item's rules: the *select names and their columns, NULL updates, schema-only mode and unknown names. */
    @Test
    void queryItemRules() throws Exception {
        Map<String, Object> objects = new HashMap<>();
        // An INSERT ... SELECT: Insertselect holds the whole statement, the insert and select
        // columns come apart, and Criteria stays empty. This item also reads as schema-only.
        objects.put("_query", new AdoQueryItem(Query.parse("INSERT INTO T (a, b) SELECT x, y FROM S WHERE x > 1"), new ColumnList(), 2));
        ParamSet q = readQueryItem(objects, "Insertselect", "Bulkoperationcolumns", "Temptablecolumns", "Updateselect", "Isschemaonly", "Criteria");
        assertEquals(List.of("INSERT INTO [T] ([a], [b]) SELECT [x], [y] FROM [S] WHERE [x] > 1", "[a], [b]", "[x], [y]", "", "True", ""),
            List.of(q.get("Insertselect"), q.get("Bulkoperationcolumns"), q.get("Temptablecolumns"), q.get("Updateselect"), q.get("Isschemaonly"), q.get("Criteria")));

        // NULL assignments are listed by bare column name and comma-joined, while ResolvedCriteria
        // gives the bracketed WHERE.
        AdoQueryItem update = new AdoQueryItem(Query.parse("UPDATE T SET a = NULL, b = 2, c = NULL WHERE id = 5"), new ColumnList(), 0);
        objects.put("_query", update);
        q = readQueryItem(objects, "Nullupdates", "ResolvedCriteria", "Limit");
        assertEquals(List.of("a,c", "[id] = 5", ""), List.of(q.get("Nullupdates"), q.get("ResolvedCriteria"), q.get("Limit")));
        // an unknown name gives one empty value; ResolvedCriteria resolves but is not listed
        assertEquals(new Vector<>(List.of("")), update.getValues("NoSuchPart"));
        // getNames lists the parts a script can enumerate, and ResolvedCriteria is not among them.
        assertFalse(List.of(update.getNames()).contains("ResolvedCriteria"));
        // GROUP BY of a statement that is no SELECT is empty, as ORDER BY is
        assertEquals("", readQueryItem(objects, "Groupby").get("Groupby"));
    }
}
