package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SOAP data source against the SharePoint stand-in of stubs/ (compiled and started here, on loopback). */
class SharePointSoapTest {
    static Object standIn;
    static String site;

    @BeforeAll
    static void start() throws Exception {
        Path out = Files.createTempDirectory("standin");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), "stubs/SharePointStandIn.java"));
        Class<?> c = new URLClassLoader(new URL[] {out.toUri().toURL()}).loadClass("SharePointStandIn");
        standIn = c.getConstructor(File.class, int.class).newInstance(new File("stubs/sharepoint-site.xml"), 0);
        site = "http://127.0.0.1:" + c.getMethod("getPort").invoke(standIn) + "/sites/demo";
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.getClass().getMethod("stop").invoke(standIn);
    }

    static ConnectionContext connect(String extra) throws Exception {
        return new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';" + extra);
    }

    /** Runs one job with inputs in a context over the connection, collecting its rows. */
    static List<ParamSet> run(ConnectionContext conn, Cursor job, String... inputs) throws Exception {
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < inputs.length; i += 2) {
            in.set(inputs[i], inputs[i + 1]);
        }
        List<ParamSet> rows = new ArrayList<>();
        RequestContext rc = new RequestContext(in, conn.getSettings(), r -> rows.add(r.getParams()));
        rc.setAttribute("connection", conn);
        rc.run(job);
        return rows;
    }

    @Test
    void tablesAndColumnsThroughTheScripts() throws Exception {
        ConnectionContext conn = connect("ShowVersionViews=true");
        TableMetadata tables = conn.getTableMetadata(null, null, "Tasks", true);
        assertEquals(List.of("Shared Documents", "Shared Documents_Versions", "Tasks", "Tasks_Versions"), tables.getTableNames());
        assertEquals("GenericList", tables.getProperty("tasks", "basetemplate"));
        assertEquals("DocumentLibrary", tables.getProperty("Shared Documents", "BaseTemplate"));
        assertEquals("true", tables.getProperty("Tasks_Versions", "isversionview"));
        assertEquals("12", tables.getProperty("Tasks", "ItemCount"));

        List<ParamSet> cols = conn.getColumns("Tasks");
        List<String> names = new ArrayList<>();
        for (ParamSet c : cols) {
            names.add(c.getValue("ColumnName"));
        }
        // the key first; display names; hidden and lookup-id rules of ListColumnsTable
        assertEquals("ID", names.get(0));
        assertTrue(names.containsAll(List.of("Title", "Due Date", "Assigned To", "Assigned To_ID", "Modified By", "Created By")), names.toString());
        assertFalse(names.contains("Version"), "hidden columns stay out");
        ParamSet due = cols.get(names.indexOf("Due Date"));
        assertEquals("datetime", due.getValue("DataTypeName"));
        assertEquals("DueDate", due.getValue("internalcolumnname"));
        assertEquals("int", cols.get(names.indexOf("Assigned To_ID")).getValue("DataTypeName"));
        assertEquals("double", cols.get(names.indexOf("Priority")).getValue("DataTypeName"));

        InfoException e = assertThrows(InfoException.class, () -> conn.getColumns("NoSuchList"));
        assertTrue(e.getMessage().contains("NoSuchList"));
    }

    @Test
    void basicAuthIsSentAndRefusedWithAWrongPassword() throws Exception {
        ConnectionContext bad = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password=wrong");
        InfoException e = assertThrows(InfoException.class, () -> bad.getTableMetadata(null, null, "Tasks", true));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void listItemsWithCamlAndPaging() throws Exception {
        ConnectionContext conn = connect("");
        String where = "<Query><Where><And><Eq><FieldRef Name=\"Status\"/><Value Type=\"Choice\">Open</Value></Eq>"
            + "<Geq><FieldRef Name=\"Priority\"/><Value Type=\"Number\">2</Value></Geq></And></Where>"
            + "<OrderBy><FieldRef Name=\"Title\" Ascending=\"FALSE\"/></OrderBy></Query>";
        List<ParamSet> rows = run(conn, new RowSink(), "list", "Tasks", "filter", where, "fields", "Title,Priority");
        List<String> titles = new ArrayList<>();
        for (ParamSet r : rows) {
            titles.add(r.getValue("title"));
            assertNull(r.getValue("status"), "only the ViewFields come back");
        }
        assertEquals(List.of("Set up build", "Fix login bug", "Collect feedback"), titles);

        // pages of 5 over 12 items: each page hands on the marker of the next, the last an empty one
        List<String> ids = new ArrayList<>();
        String marker = null;
        int pages = 0;
        do {
            List<ParamSet> page = run(conn, new RowSink(), "list", "Tasks", "maxresults", "5", "itemmarker", marker == null ? "" : marker);
            pages++;
            for (ParamSet r : page) {
                ids.add(r.getValue("id"));
            }
            marker = page.get(page.size() - 1).getValue("itemmarker");
        } while (!marker.isEmpty());
        assertEquals(3, pages);
        assertEquals(12, ids.size());
        assertEquals("12", ids.get(11));
    }

    @Test
    void oneItemAndItsVersions() throws Exception {
        ConnectionContext conn = connect("");
        List<ParamSet> item = run(conn, new ListItemReader(), "list", "Shared Documents", "itemid", "2", "fields", "*");
        assertEquals(1, item.size());
        assertEquals("Budget", item.get(0).getValue("Title"));
        assertEquals("false", item.get(0).getValue("isfolder"));
        assertEquals("budget.xlsx", item.get(0).getValue("rss:title"));

        ParamSet in = new ParamSet("_input");
        in.set("listid", "{6F2E3C41-8A27-4E2B-9D1A-1C0000000001}");
        in.set("itemid", "1");
        in.addValue("fieldName", "Title");
        in.addValue("fieldName", "Priority");
        List<ParamSet> versions = new ArrayList<>();
        new RequestContext(in, conn.getSettings(), r -> versions.add(r.getParams())).run(new SharePointListReader2());
        assertEquals(2, versions.size());
        assertEquals("2.0", versions.get(0).getValue("Version"));
        assertEquals("Write spec", versions.get(0).getValue("title"));
        assertEquals("1.0", versions.get(1).getValue("Version"));
        assertEquals("Draft spec", versions.get(1).getValue("title"));
        assertEquals("1", versions.get(1).getValue("priority"));
    }

    @Test
    void scriptRules() throws Exception {
        // unquoted values, spaces around '=', undeclared prefixes; set, check, if, equals, enum, expressions, push
        String script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
            + "<rsb:info title=T><input name=Mode default=x /><input name=Tag required =\"true\" other:hint=h /></rsb:info>"
            + "<rsb:set attr=out.mode value=\"[_input.Mode | toupper]\"/>"
            + "<rsb:enum attr=_input.Tag><rsb:set item=out attr=tag#[_index] value=\"[_value]-[_index]\"/></rsb:enum>"
            + "<rsb:check attr=_input.Missing><rsb:set attr=out.seen value=yes/></rsb:check>"
            + "<rsb:if attr=_input.Tag#2><rsb:set attr=out.second value=[_input.Tag#2]/></rsb:if>"
            + "<rsb:equals attr=_connection.pseudocolumns value=\"*=*\"><rsb:set attr=out.pseudo value='[out.absent | def(\"none\")]'/></rsb:equals>"
            + "<rsb:script method=POST><rsb:throw code=500 desc=\"No insert for [_input.Mode].\"/></rsb:script>"
            + "<rsb:push item=out/></rsb:script>";
        ScriptEngine engine = new ScriptEngine(script);
        ParamSet conn = new ParamSet("_connection");
        conn.set("PseudoColumns", "*=*");
        ParamSet in = new ParamSet("_input");
        in.addValue("Tag", "a");
        in.addValue("Tag", "b");
        List<ParamSet> out = new ArrayList<>();
        engine.run("GET", in, conn, null, r -> out.add(r.getParams()));
        ParamSet row = out.get(0);
        assertEquals("X", row.getValue("mode"));
        assertEquals(List.of("a-1", "b-2"), row.getValues("tag", false));
        assertNull(row.getValue("seen"));
        assertEquals("b", row.getValue("second"));
        assertEquals("none", row.getValue("pseudo"));

        InfoException thrown = assertThrows(InfoException.class, () -> engine.run("POST", in, conn, null, r -> { }));
        assertEquals("No insert for x.", thrown.getMessage());
        InfoException required = assertThrows(InfoException.class, () -> engine.run("GET", new ParamSet("_input"), conn, null, r -> { }));
        assertTrue(required.getMessage().contains("Tag"));
        InfoException missing = assertThrows(InfoException.class,
            () -> new ScriptEngine("<rsb:script><rsb:set attr=out.v value=[_input.nothing]/></rsb:script>").run("GET", null, conn, null, r -> { }));
        assertTrue(missing.getMessage().contains("does not exist"), missing.getMessage());
        InfoException op = assertThrows(InfoException.class,
            () -> new ScriptEngine("<rsb:script><rsb:call op=noSuchOp/></rsb:script>").run("GET", null, conn, null, r -> { }));
        assertTrue(op.getMessage().contains("Unknown operation noSuchOp"));
    }
}
