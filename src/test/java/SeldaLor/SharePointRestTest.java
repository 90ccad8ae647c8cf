package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST schema's OData stack against the SharePoint stand-in of stubs/ (its _api, on loopback). */
class SharePointRestTest {
    static StandIn standIn;
    static String site;
    static String api;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        site = standIn.base + "/sites/demo";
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
            if (inputs[i].endsWith("#")) {
                in.addValue(inputs[i].substring(0, inputs[i].length() - 1), inputs[i + 1]);
            } else {
                in.set(inputs[i], inputs[i + 1]);
            }
        }
        ConnectionContext conn = connect();
        RequestContext rc = new RequestContext(in, conn.getSettings(), r -> rows.add(r.getParams()));
        rc.setAttribute("connection", conn);
        return rc;
    }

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
        RequestContext rc = context(rows, "url", items, "filter", "Status eq 'Open' and Priority le 2", "orderby", "Priority desc,Title", "select", "Id,Title,Priority", "top", "2");
        new ODataClient(rc).query(items, "entityhref", "GET");
        assertEquals(List.of("Collect feedback", "Fix login bug"), column(rows, "Title"));
        assertNull(rows.get(0).getValue("Status"));
        assertEquals(items + "(11)", rows.get(0).getValue("odata:id"));
        String next = rows.get(0).getValue("meta:nextpage");
        assertTrue(next.contains("$skiptoken=Paged%3DTRUE%26p_ID%3D5"), next);

        rows.clear();
        rc = context(rows, "directurl", next);
        new ODataClient(rc).query(items, "entityhref", "GET");
        assertEquals(List.of("Ship beta", "Triage issues"), column(rows, "Title"));
    }

    @Test
    void insertUpdateAndDeleteOneItem() throws Exception {
        String list = api + "web/lists/GetByTitle('Tasks')/";
        List<ParamSet> rows = new ArrayList<>();
        RequestContext rc = context(rows, "url", list, "entityset", "items", "schemanamespace", "SP.Data", "entityname", "TasksListItem",
            "propertyname#", "Title", "propertyvalue#", "Write tests", "propertytype#", "Edm.String",
            "propertyname#", "Priority", "propertyvalue#", "2", "propertytype#", "Edm.Double");
        new ODataClient(rc).insert(null);
        assertEquals("Write tests", rows.get(0).getValue("Title"));
        String id = rows.get(0).getValue("odata:id");
        assertTrue(id.matches(".*/items\\(\\d+\\)"), id);

        rows.clear();
        rc = context(rows, "id", id, "etag", "\"1\"", "schemanamespace", "SP.Data", "entityname", "TasksListItem",
            "propertyname#", "Status", "propertyvalue#", "Closed", "propertytype#", "Edm.String");
        new ODataClient(rc).update(null);
        assertEquals("true", rows.get(0).getValue("success"));
        // The etag has moved on, so a second update with the old one is refused.
        RequestContext stale = context(new ArrayList<>(), "id", id, "etag", "\"1\"", "propertyname#", "Status", "propertyvalue#", "Open", "propertytype#", "Edm.String");
        InfoException e = assertThrows(InfoException.class, () -> new ODataClient(stale).update(null));
        assertTrue(e.getMessage().contains("412"), e.getMessage());

        rows.clear();
        new ODataClient(context(rows, "url", id, "directurl", id)).query(id, "id", "GET");
        assertEquals("Closed", rows.get(0).getValue("Status"));

        new ODataClient(context(new ArrayList<>(), "id", id)).delete(null);
        EntityNotFoundException gone = assertThrows(EntityNotFoundException.class, () -> new ODataClient(context(new ArrayList<>(), "id", id)).delete(null));
        assertTrue(gone.getMessage().contains("Item does not exist"), gone.getMessage());
    }

    @Test
    void badValueGivesTheServiceError() throws Exception {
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
        StringBuilder body = new StringBuilder("--batch_b1\r\nContent-Type: multipart/mixed; boundary=changeset_c1\r\n\r\n");
        String[] titles = {"Batch one", "Batch two"};
        for (int i = 0; i < titles.length; i++) {
            String json = "{\"odata.type\":\"SP.Data.TasksListItem\",\"Title\":\"" + titles[i] + "\",\"Priority\":" + (i + 1) + "}";
            body.append("--changeset_c1\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\nPOST ").append(items)
                .append(" HTTP/1.1\r\nContent-Type: application/json\r\naccept: application/json\r\nContent-ID: ").append(i + 1)
                .append("\r\nContent-Length: ").append(json.length()).append("\r\n\r\n").append(json).append("\r\n\r\n");
        }
        body.append("--changeset_c1--\r\n\r\n--batch_b1--\r\n");
        List<ParamSet> rows = new ArrayList<>();
        new ODataClient(context(rows, "url", api, "postdata", body.toString(), "batchid", "b1")).executeBatch();
        assertEquals(List.of("Batch one", "Batch two"), column(rows, "Title"));
        assertNotNull(rows.get(1).getValue("Id"));

        String bad = body.toString().replace("\"Priority\":2", "\"Priority\":\"x\"");
        rows.clear();
        new ODataClient(context(rows, "url", api, "postdata", bad, "batchid", "b1", "continueonerror", "true")).executeBatch();
        assertEquals("Batch one", rows.get(0).getValue("Title"));
        assertTrue(rows.get(1).getValue("error_message").contains("Cannot convert"), rows.get(1).toString());
        InvalidRequestException stop = assertThrows(InvalidRequestException.class,
            () -> new ODataClient(context(new ArrayList<>(), "url", api, "postdata", bad, "batchid", "b1", "continueonerror", "false")).executeBatch());
        assertTrue(stop.getMessage().contains("Edm.Double"), stop.getMessage());
    }

    @Test
    void metadataAndServiceDocument() throws Exception {
        ODataClient client = new ODataClient(context(new ArrayList<>(), "url", api));
        client.readFeed(false);
        Row model = client.getFeed();
        assertEquals(3.0, model.version);
        EntitySetInfo tasks = model.findEntitySet("Tasks");
        assertEquals("SP.Data.TasksListItem", tasks.entityType);
        assertEquals(List.of("Id"), model.findEntityType(tasks.entityType).keys);

        List<ParamSet> rows = new ArrayList<>();
        new ODataClient(context(rows, "url", api)).fetchServiceDocument();
        assertEquals(List.of("Tasks", "Shared Documents"), column(rows, "title"));
        assertEquals(api + "web/lists/GetByTitle('Tasks')/items", rows.get(0).getValue("href"));
    }

    @Test
    void tablesThroughTheRestScripts() throws Exception {
        ConnectionContext conn = connect();
        TableMetadata tables = conn.getTableMetadata(null, null, "Tasks", true);
        assertEquals(List.of("Shared Documents", "Tasks"), tables.getTableNames());
        assertEquals(api + "web/lists/GetByTitle('Tasks')/items", tables.getProperty("Tasks", "other:TableHref"));
        assertEquals("EntitySet", tables.getProperty("tasks", "other:tablekind"));
        assertEquals("TABLE", tables.getProperty("Tasks", "TableType"));
        assertEquals("XML", conn.getProperty("_DetectedDataFormat"));

        // A URL naming the $metadata document lists its entity sets instead.
        conn.setProperty("URL", api + "$metadata");
        assertEquals(List.of("SharedDocuments", "Tasks"), conn.getListMetadata().getTableNames());
        assertEquals(api + "Tasks", conn.getListMetadata().getProperty("Tasks", "other:TableHref"));
        assertEquals("3.0", conn.getProperty("_DetectedODataVersion"));
    }

    @Test
    void navigationPropertiesAsViews() throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        RequestContext rc = context(rows, "url", api);
        rc.run(new NavigationViews());
        assertEquals(List.of("Tasks_AttachmentFiles", "SharedDocuments_AttachmentFiles"), column(rows, "TableName"));
        assertEquals(api + "Tasks/AttachmentFiles", rows.get(0).getValue("other:TableHref"));
        assertEquals("navigation_set", rows.get(0).getValue("other:TableKind"));
        assertEquals("VIEW", rows.get(0).getValue("TableType"));
        rows.clear();
        context(rows, "url", api, "tabletype", "TABLE").run(new NavigationViews());
        assertTrue(rows.isEmpty());
    }

    @Test
    void smallHttpJobs() throws Exception {
        Path file = Files.createTempFile("note", ".txt");
        Files.writeString(file, "hello");
        List<ParamSet> rows = new ArrayList<>();
        context(rows, "ListTitle", "Tasks", "ItemId", "3", "FileName", "note.txt", "InputFilePath", file.toString()).run(new AttachmentUploader());
        assertEquals("Success", rows.get(0).getValue("Status"));

        rows.clear();
        context(rows, "url", api + "web/lists/GetByTitle('Tasks')/items(3)/AttachmentFiles('note.txt')", "requesttype", "GET").run(new JsonPostClient());
        assertEquals("note.txt", rows.get(0).getValue("d_FileName"));
        assertEquals("5", rows.get(0).getValue("d_Length"));

        rows.clear();
        context(rows, "url", "/_api/web/lists", "repeatElementXPath", "/feed/entry").run(new RequestExecutor());
        assertEquals(List.of("Tasks", "Shared Documents"), column(rows, "Title"));
        assertEquals("101", rows.get(1).getValue("BaseTemplate"));
    }
}
