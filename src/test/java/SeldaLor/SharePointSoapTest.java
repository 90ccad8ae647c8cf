/*
 * Runs a SOAP list data source end to end against a local server that a StandIn object starts once
 * for the class and stops afterwards. Each test opens its own ConnectionContext over Basic
 * authentication and checks one layer: table and column metadata, single jobs run through
 * RequestContext, the script engine's tag rules, SQL whose filters, ordering and limits become
 * CAML, and the system tables and procedures. Several tests log the SOAP traffic to a temporary
 * file and read it back. They can then assert both the rows returned and which conditions and page
 * sizes were actually sent.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SOAP data source against the SharePoint stand-in of stubs/ (compiled and started here, on loopback). */
class SharePointSoapTest {
    /**
     * Shared by every test: start sets it once and stop shuts it down after the last test, so no
     * test may stop it itself.
     */
    static StandIn standIn;
    /**
     * The base URL plus "/sites/demo"; every connection string built below points here.
     */
    static String site;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        site = standIn.base + "/sites/demo";
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    static ConnectionContext connect(String extra) throws Exception {
        // The fixed part ends with ';', so an empty extra still gives a valid string, while values
        // such as "Pagesize=5" or "Logfile=..." add per-test settings.
        return new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password='secret';" + extra);
    }

    /** Runs one job with inputs in a context over the connection, collecting its rows. */
    static List<ParamSet> run(ConnectionContext conn, Cursor job, String... inputs) throws Exception {
        // Inputs come as name, value pairs; an odd count would make inputs[i + 1] run past the end
        // of the array.
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < inputs.length; i += 2) {
            in.set(inputs[i], inputs[i + 1]);
        }
        List<ParamSet> rows = new ArrayList<>();
        // The callback keeps each pushed row's ParamSet, so rows come back in push order.
        RequestContext rc = new RequestContext(in, conn.getSettings(), r -> rows.add(r.getParams()));
        // Exposes the connection to the job under the name "connection"; the version job further
        // down runs without this attribute and is given a listid instead.
        rc.setAttribute("connection", conn);
        rc.run(job);
        return rows;
    }

    @Test
    void tablesAndColumnsThroughTheScripts() throws Exception {
        // ShowVersionViews=true adds a "_Versions" table for each list;
        // selectStarReadsEveryPageAsTypedRows lists the same names without them.
        ConnectionContext conn = connect("ShowVersionViews=true");
        TableMetadata tables = conn.getTableMetadata(null, null, "Tasks", true);
        // the lists and version views, and the schema's table scripts
        assertEquals(List.of("Attachments", "FileVersions", "GetValidTerms", "Groups", "Lists", "Permissions", "Roles", "Shared Documents",
            "Shared Documents_Versions", "Subsites", "Tasks", "Tasks_Versions", "Users", "Views"), tables.getTableNames());
        // Table and property names match regardless of case: "tasks" and "basetemplate" find the
        // same entry as "Tasks" and "BaseTemplate".
        assertEquals("GenericList", tables.getProperty("tasks", "basetemplate"));
        assertEquals("DocumentLibrary", tables.getProperty("Shared Documents", "BaseTemplate"));
        assertEquals("true", tables.getProperty("Tasks_Versions", "isversionview"));
        // Twelve items is the count the paging and version tests below rely on.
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
        // Each column carries its display name and, under internalcolumnname, the name the site
        // uses: here "Due Date" and "DueDate".
        ParamSet due = cols.get(names.indexOf("Due Date"));
        assertEquals("datetime", due.getValue("DataTypeName"));
        assertEquals("DueDate", due.getValue("internalcolumnname"));
        // A lookup column gets an extra "_ID" column typed int, holding the referenced id beside
        // the display value.
        assertEquals("int", cols.get(names.indexOf("Assigned To_ID")).getValue("DataTypeName"));
        assertEquals("double", cols.get(names.indexOf("Priority")).getValue("DataTypeName"));

        // An unknown list fails with an InfoException that names it, rather than returning an
        // empty column list.
        InfoException e = assertThrows(InfoException.class, () -> conn.getColumns("NoSuchList"));
        assertTrue(e.getMessage().contains("NoSuchList"));
    }

    @Test
    void basicAuthIsSentAndRefusedWithAWrongPassword() throws Exception {
        ConnectionContext bad = new ConnectionContext("URL=" + site + ";AuthScheme=Basic;User=alice;Password=wrong");
        InfoException e = assertThrows(InfoException.class, () -> bad.getTableMetadata(null, null, "Tasks", true));
        // The refused credentials surface as the HTTP status 401 inside the exception message.
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void listItemsWithCamlAndPaging() throws Exception {
        ConnectionContext conn = connect("");
        // CAML is handed straight to the filter input here; whereAndOrderByGoToTheSiteAsCaml
        // builds the same CAML from SQL.
        String where = "<Query><Where><And><Eq><FieldRef Name=\"Status\"/><Value Type=\"Choice\">Open</Value></Eq>"
            + "<Geq><FieldRef Name=\"Priority\"/><Value Type=\"Number\">2</Value></Geq></And></Where>"
            + "<OrderBy><FieldRef Name=\"Title\" Ascending=\"FALSE\"/></OrderBy></Query>";
        // The fields input narrows the requested fields to Title and Priority, so columns such as
        // status are absent from each row.
        List<ParamSet> rows = run(conn, new RowSink(), "list", "Tasks", "filter", where, "fields", "Title,Priority");
        List<String> titles = new ArrayList<>();
        for (ParamSet r : rows) {
            titles.add(r.getValue("title"));
            assertNull(r.getValue("status"), "only the ViewFields come back");
        }
        // The open items with priority 2 or more, ordered by Title descending.
        assertEquals(List.of("Set up build", "Fix login bug", "Collect feedback"), titles);

        // pages of 5 over 12 items: each page hands on the marker of the next, the last an empty one
        List<String> ids = new ArrayList<>();
        // Null stands for the first page and is sent as an empty itemmarker.
        String marker = null;
        int pages = 0;
        do {
            List<ParamSet> page = run(conn, new RowSink(), "list", "Tasks", "maxresults", "5", "itemmarker", marker == null ? "" : marker);
            pages++;
            for (ParamSet r : page) {
                ids.add(r.getValue("id"));
            }
            // The marker is read from each page's last row, so every page must hold at least one
            // row. With 12 items and maxresults 5, the pages hold 5, 5 and 2, and the third page's
            // empty marker ends the loop.
            marker = page.get(page.size() - 1).getValue("itemmarker");
        } while (!marker.isEmpty());
        assertEquals(3, pages);
        assertEquals(12, ids.size());
        // Items arrive in ID order, so the twelfth id is 12.
        assertEquals("12", ids.get(11));
    }

    @Test
    void oneItemAndItsVersions() throws Exception {
        ConnectionContext conn = connect("");
        // ListItemReader fetches a single item by itemid. "*" asks for all its fields, including
        // isfolder and the file name under rss:title.
        List<ParamSet> item = run(conn, new ListItemReader(), "list", "Shared Documents", "itemid", "2", "fields", "*");
        assertEquals(1, item.size());
        assertEquals("Budget", item.get(0).getValue("Title"));
        assertEquals("false", item.get(0).getValue("isfolder"));
        assertEquals("budget.xlsx", item.get(0).getValue("rss:title"));

        // The version job takes the list by its id and the wanted fields as repeated fieldName
        // values. It runs with only the connection's settings.
        ParamSet in = new ParamSet("_input");
        in.set("listid", "{6F2E3C41-8A27-4E2B-9D1A-1C0000000001}");
        in.set("itemid", "1");
        in.addValue("fieldName", "Title");
        in.addValue("fieldName", "Priority");
        List<ParamSet> versions = new ArrayList<>();
        new RequestContext(in, conn.getSettings(), r -> versions.add(r.getParams())).run(new ItemVersionReader());
        // Versions come newest first, 2.0 then 1.0, each with the field values it held at that
        // version.
        assertEquals(2, versions.size());
        assertEquals("2.0", versions.get(0).getValue("Version"));
        assertEquals("Write spec", versions.get(0).getValue("title"));
        assertEquals("1.0", versions.get(1).getValue("Version"));
        assertEquals("Draft spec", versions.get(1).getValue("title"));
        assertEquals("1", versions.get(1).getValue("priority"));
    }

    /**
     * Runs one script for GET and for POST, and with bad or missing inputs, checking the row
     * produced and the InfoException message of each failing case.
     */
    @Test
    void scriptRules() throws Exception {
        // unquoted values, spaces around '=', undeclared prefixes; set, check, if, equals, enum, expressions, push
        String script = RsbConnectionManagerTest.ns()
            + "<rsb:info title=T><input name=Mode default=x /><input name=Tag required =\"true\" other:hint=h /></rsb:info>"
            + "<rsb:set attr=out.mode value=\"[_input.Mode | toupper]\"/>"
            + "<rsb:enum attr=_input.Tag><rsb:set item=out attr=tag#[_index] value=\"[_value]-[_index]\"/></rsb:enum>"
            + "<rsb:check attr=_input.Missing><rsb:set attr=out.seen value=yes/></rsb:check>"
            + "<rsb:if attr=_input.Tag#2><rsb:set attr=out.second value=[_input.Tag#2]/></rsb:if>"
            + "<rsb:equals attr=_connection.pseudocolumns value=\"*=*\"><rsb:set attr=out.pseudo value='[out.absent | def(\"none\")]'/></rsb:equals>"
            + "<rsb:script method=POST><rsb:throw code=500 desc=\"No insert for [_input.Mode].\"/></rsb:script>"
            + "<rsb:push item=out/></rsb:script>";
        // The script is parsed once and this engine is reused for three runs.
        ScriptEngine engine = new ScriptEngine(script);
        ParamSet conn = new ParamSet("_connection");
        // Set as PseudoColumns but read in the script as _connection.pseudocolumns, so attribute
        // names match regardless of case.
        conn.set("PseudoColumns", "*=*");
        ParamSet in = new ParamSet("_input");
        in.addValue("Tag", "a");
        in.addValue("Tag", "b");
        List<ParamSet> out = new ArrayList<>();
        // Trace: Mode defaults to x and toupper gives X. Enum over Tag a, b sets tag#1 to "a-1"
        // and tag#2 to "b-2", so _index counts from 1. The check on the absent Missing skips its
        // body, leaving seen null. Tag#2 exists, so second becomes "b".
        engine.run("GET", in, conn, null, r -> out.add(r.getParams()));
        ParamSet row = out.get(0);
        assertEquals("X", row.getValue("mode"));
        assertEquals(List.of("a-1", "b-2"), row.getValues("tag", false));
        assertNull(row.getValue("seen"));
        assertEquals("b", row.getValue("second"));
        // The equals block runs because the connection value is exactly "*=*"; out.absent was
        // never set, so def supplies "none".
        assertEquals("none", row.getValue("pseudo"));

        // For POST the method=POST block throws, and its desc expands [_input.Mode] to the default
        // x.
        InfoException thrown = assertThrows(InfoException.class, () -> engine.run("POST", in, conn, null, r -> { }));
        assertEquals("No insert for x.", thrown.getMessage());
        // An empty input set lacks the required Tag, so the run fails, naming that input.
        InfoException required = assertThrows(InfoException.class, () -> engine.run("GET", new ParamSet("_input"), conn, null, r -> { }));
        assertTrue(required.getMessage().contains("Tag"));
        InfoException missing = assertThrows(InfoException.class,
            () -> new ScriptEngine("<rsb:script><rsb:set attr=out.v value=[_input.nothing]/></rsb:script>").run("GET", null, conn, null, r -> { }));
        assertTrue(missing.getMessage().contains("does not exist"), missing.getMessage());
        InfoException op = assertThrows(InfoException.class,
            () -> new ScriptEngine("<rsb:script><rsb:call op=noSuchOp/></rsb:script>").run("GET", null, conn, null, r -> { }));
        assertTrue(op.getMessage().contains("Unknown operation noSuchOp"));
    }

    /** The rows as text, "a|b" per row. */
    static List<String> rows(Table t) throws Exception {
        // Walks the table once with next(), so a Table passed here is consumed. Each value goes
        // through ValueConverter.toText with "null" as second argument, and values are joined by
        // '|', giving expected rows such as "4|2.0|Plan release|1".
        List<String> out = new ArrayList<>();
        while (t.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < t.getColumns().length; i++) {
                sb.append(i > 0 ? "|" : "").append(ValueConverter.toText(t.getValue(i), "null"));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** A connection that logs its SOAP requests; the log text after running the queries. */
    static String logged(ConnectionContext conn) throws Exception {
        // Only &lt;, &gt; and &quot; are unescaped, so expected XML can be written plainly; &amp;
        // stays, which is why the paging marker is matched as "Paged=TRUE&amp;p_ID=10".
        return Files.readString(Path.of(conn.getProperty("Logfile"))).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
    }

    static ConnectionContext logging(String extra) throws Exception {
        // A new temporary log per connection keeps each test's request counts its own; with
        // Verbosity=3 the log holds the request bodies the assertions search.
        return connect("Logfile=" + Files.createTempFile("sp", ".log") + ";Verbosity=3;" + extra);
    }

    @Test
    void selectStarReadsEveryPageAsTypedRows() throws Exception {
        // Pagesize=5 makes SELECT * fetch the 12 items in pages of five.
        ConnectionContext conn = logging("Pagesize=5");
        List<String> tables = new ArrayList<>();
        // Without ShowVersionViews the engine lists no "_Versions" tables.
        for (TableInfo ti : conn.getEngine().getTables(null, null, null, null)) {
            tables.add(ti.getName());
        }
        assertEquals(List.of("Attachments", "FileVersions", "GetValidTerms", "Groups", "Lists", "Permissions", "Roles", "Shared Documents",
            "Subsites", "Tasks", "Users", "Views"), tables);
        Column id = conn.getEngine().getColumns(null, null, "Tasks")[0];
        // ID is the key, reported as java.sql.Types.INTEGER while keeping the site's Counter type
        // as an attribute.
        assertTrue(id.isKey() && id.getDataType() == java.sql.Types.INTEGER && "Counter".equals(id.getAttribute("other:datasourcedatatype")));
        Table t = conn.executeQuery("SELECT * FROM Tasks");
        assertEquals("ID", t.getColumns()[0].getName());
        assertEquals("Due Date", t.getColumns()[4].getName());
        List<String> all = rows(t);
        assertEquals(12, all.size());
        // The fifteen values of the first row in column order; the date columns are normalized to
        // one text form, and each lookup column is followed by its _ID column.
        assertEquals("1|Write spec|Open|1|2024-01-15 00:00:00|Ann Admin|1|false|2024-01-02 10:00:00|2024-01-01 09:00:00|Bob Builder|2|Ann Admin|1|0", all.get(0));
        // The rows hold typed Java values rather than text: ID is an Integer and column 7 a
        // Boolean.
        assertEquals(Integer.valueOf(1), t.getRows().get(0)[0]);
        assertEquals(Boolean.FALSE, t.getRows().get(0)[7]);
        // three pages of at most 5: the second and third go on from the marker of the one before
        String log = logged(conn);
        // Splitting with limit -1 yields one more piece than there are matches, so subtracting 1
        // counts them: three requests with rowLimit 5 for 12 items.
        assertEquals(3, log.split("<rowLimit>5</rowLimit>", -1).length - 1);
        // After the second page (IDs 6 to 10), the third request resumes from p_ID=10.
        assertTrue(log.contains("<Paging ListItemCollectionPositionNext=\"Paged=TRUE&amp;p_ID=10\""), log);
    }

    @Test
    void whereAndOrderByGoToTheSiteAsCaml() throws Exception {
        ConnectionContext conn = logging("");
        // The ? binds 2. Both conditions and the ordering are sent to the site, as the log check
        // below shows.
        assertEquals(List.of("Set up build|3", "Fix login bug|2", "Collect feedback|2"),
            rows(conn.executeQuery("SELECT Title, Priority FROM Tasks WHERE Status = 'Open' AND Priority >= ? ORDER BY Title DESC", 2)));
        String log = logged(conn);
        assertTrue(log.contains("<Where><And><Eq><FieldRef Name=\"Status\"/><Value Type=\"Choice\">Open</Value></Eq>"
            + "<Geq><FieldRef Name=\"Priority\"/><Value Type=\"Number\">2</Value></Geq></And></Where>"
            + "<OrderBy><FieldRef Name=\"Title\" Ascending=\"FALSE\"/></OrderBy>"), log);
        // The requested fields are the selected columns plus ID, which is added although not
        // selected.
        assertTrue(log.contains("<FieldRef Name=\"ID\"/><FieldRef Name=\"Title\"/><FieldRef Name=\"Priority\"/></ViewFields>"), log);
        // a lookup's _ID column is compared by its id, a date with its time
        assertEquals(List.of("Set up build", "Update docs"),
            rows(conn.executeQuery("SELECT Title FROM Tasks WHERE [Assigned To_ID] = 3 AND [Due Date] < '2024-07-01' ORDER BY ID")));
        // The _ID column is sent as the lookup's internal name AssignedTo with LookupId="TRUE" and
        // an Integer value. The date literal becomes a full timestamp compared with
        // IncludeTimeValue.
        assertTrue(logged(conn).contains("<Eq><FieldRef Name=\"AssignedTo\" LookupId=\"TRUE\"/><Value Type=\"Integer\">3</Value></Eq>"
            + "<Lt><FieldRef Name=\"DueDate\"/><Value Type=\"DateTime\" IncludeTimeValue=\"TRUE\">2024-07-01T00:00:00Z</Value></Lt>"));
    }

    @Test
    void limitHoldsOverPagesOfTheSite() throws Exception {
        ConnectionContext conn = logging("Pagesize=5");
        // LIMIT 7 over pages of 5: the first request asks for 5, the second for only 7 - 5 = 2.
        List<String> seven = rows(conn.executeQuery("SELECT ID FROM Tasks ORDER BY ID DESC LIMIT 7"));
        assertEquals(List.of("12", "11", "10", "9", "8", "7", "6"), seven);
        // the second page asks only for the two rows still wanted, and no third page is read
        String log = logged(conn);
        assertTrue(log.contains("<rowLimit>5</rowLimit>") && log.contains("<rowLimit>2</rowLimit>"), log);
        // Counting "GetListItems xmlns" shows exactly two list requests were made.
        assertEquals(2, log.split("GetListItems xmlns", -1).length - 1);
        // LIMIT 0 yields no rows.
        assertEquals(List.of(), rows(conn.executeQuery("SELECT ID FROM Tasks LIMIT 0")));
    }

    @Test
    void aVersionTableGivesOneRowPerVersion() throws Exception {
        ConnectionContext conn = connect("ShowVersionViews=true");
        // One row per version of item 4, newest first, as oneItemAndItsVersions also shows.
        Table t = conn.executeQuery("SELECT ID, Version, Title, Priority FROM Tasks_Versions WHERE ID = 4");
        assertEquals(List.of("4|2.0|Plan release|1", "4|1.0|Plan the release|3"), rows(t));
        assertEquals(14, rows(conn.executeQuery("SELECT Version FROM Tasks_Versions")).size(), "12 items, two with an older version");
        // a user or file value without its "id;#" prefix, the id in its _ID column, as the list gives them
        assertEquals(List.of("Bob Builder|2|Ann Admin|1"), rows(conn.executeQuery("SELECT `Assigned To`, `Assigned To_ID`, `Created By`, `Created By_ID` FROM Tasks_Versions WHERE ID = 2")));
        // Names with spaces may be quoted with backquotes, as here, or brackets, as in the WHERE
        // clauses above.
        assertEquals(List.of("1|1.0|plan.docx"), rows(conn.executeQuery("SELECT ID, Version, Name FROM `Shared Documents_Versions` WHERE ID = 1")));
    }

    @Test
    void whatTheSiteCannotTakeTheEngineFinishes() throws Exception {
        ConnectionContext conn = logging("");
        // UPPER and a LIKE with '_' stay with the engine; Done = false goes to the site
        assertEquals(List.of("Write spec"), rows(conn.executeQuery("SELECT Title FROM Tasks WHERE UPPER(Title) LIKE '%SPEC' AND Done = false")));
        // A '_' wildcard has no CAML form, so only Done = true goes to the site and the engine
        // applies 'L_ad%'.
        assertEquals(List.of("Load test"), rows(conn.executeQuery("SELECT Title FROM Tasks WHERE Title LIKE 'L_ad%' AND Done = true")));
        String log = logged(conn);
        assertTrue(log.contains("<Query><Where><Eq><FieldRef Name=\"Done\"/><Value Type=\"Boolean\">0</Value></Eq></Where></Query>"), log);
        assertFalse(log.contains("Type=\"Text\">SPEC") || log.contains("Type=\"Text\">L"), log);
        // an OR with a part the site can't take is not sent at all; grouping is the engine's
        assertEquals(List.of("Closed|4", "In Progress|2", "Open|6"),
            rows(conn.executeQuery("SELECT Status, COUNT(*) FROM Tasks WHERE Priority + 0 > 0 OR Status = 'Open' GROUP BY Status ORDER BY Status")));
        for (String sql : new String[] {"SELECT Title FROM Tasks WHERE UPPER(Title) = 'X'", "SELECT COUNT(*) FROM Tasks",
            "SELECT Title FROM Tasks ORDER BY UPPER(Title)", "SELECT Title FROM Tasks LIMIT 2 OFFSET 1"}) {
            // Partial marks statements the data source can only partly take: a function in WHERE
            // or ORDER BY, an aggregate, an OFFSET.
            assertEquals(EvalStatus.Partial, conn.getDataSource().evaluate(new Command(SqlSource.fromSql(sql), 1)).getStatus(), sql);
        }
        // Complete when every part maps: an ID list, a prefix LIKE, IS NULL, a plain ORDER BY and
        // a parameter LIMIT, all under OR.
        assertEquals(EvalStatus.Complete, conn.getDataSource().evaluate(new Command(SqlSource.fromSql(
            "SELECT Title FROM Tasks WHERE ID IN (1, 2) OR Title LIKE 'Ship%' OR [Due Date] IS NULL ORDER BY Title LIMIT ?"), 1)).getStatus());
    }

    @Test
    void scriptTablesOfTheSiteAndSystemTables(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ConnectionContext conn = connect("");
        // Lists gives one row per list with the same template and item count that getTableMetadata
        // reports as properties.
        assertEquals(List.of("Shared Documents|DocumentLibrary|3", "Tasks|GenericList|12"), rows(conn.executeQuery("SELECT Title, BaseTemplate, ItemCount FROM Lists ORDER BY Title")));
        // No ORDER BY, so the expected order is the order the site returns.
        assertEquals(List.of("Team", "Projects"), rows(conn.executeQuery("SELECT Title FROM Subsites")));
        // Permissions filters on both ObjectName and ObjectType to pick one object's role
        // assignments.
        assertEquals(List.of("Full Control|5|Tasks", "Contribute|6|Tasks", "Read|3|Tasks"),
            rows(conn.executeQuery("SELECT RoleName, MemberID, ObjectName FROM Permissions WHERE ObjectName = 'Tasks' AND ObjectType = 'List'")));
        assertEquals(List.of("@1.0|Bob Builder|2024-02-01 12:00:00"),
            rows(conn.executeQuery("SELECT ID, CreateBy, Date FROM FileVersions WHERE Library = 'Shared Documents' AND File = ?", "plan.docx")));
        // TermPath joins a term's ancestors with ';', as in "Engineering;Quality", and
        // HasChildTerms is true only for the parent.
        assertEquals(List.of("Engineering|Engineering|true", "Sales|Sales|false", "Quality|Engineering;Quality|false"),
            rows(conn.executeQuery("SELECT TermLabelValue, TermPath, HasChildTerms FROM GetValidTerms WHERE List = 'Shared Documents' AND ColumnName = 'Department'")));
        // Asking for terms of a column that is not managed metadata fails with this exact message.
        assertEquals("The column Status is not a managed metadata column.",
            assertThrows(Exception.class, () -> conn.executeQuery("SELECT * FROM GetValidTerms WHERE List = 'Tasks' AND ColumnName = 'Status'")).getMessage());
        // Column 1 of Users, LoginName, is its key and stays writable.
        Column key = conn.getEngine().getColumns(null, null, "Users")[1];
        assertTrue(key.getName().equals("LoginName") && key.isKey() && !key.isReadOnly());

        // system tables by their titles, read only, not listed
        assertEquals(List.of("Shared Documents|TABLE", "Tasks|TABLE"), rows(conn.executeQuery("SELECT TableName, TableType FROM sys_tables ORDER BY TableName")));
        // Groups reports Name as its primary key column.
        assertEquals(List.of("Groups|Name|true"), rows(conn.executeQuery("SELECT TableName, ColumnName, IsPrimary FROM sys_indexes WHERE TableName = 'Groups'")));
        assertTrue(rows(conn.executeQuery("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Tasks'")).contains("Due Date"));
        assertEquals("The system table sys_tables is read only.", assertThrows(Exception.class, () -> conn.executeQuery("DELETE FROM sys_tables")).getMessage());

        // CreateSchema writes the schema file; the licence procedures are refused and not listed
        assertEquals(List.of("Success|" + dir.resolve("Tasks.rsd") + "|15"), rows(conn.executeQuery("EXEC CreateSchema @Table = 'Tasks', @SchemaDirectory = ?", dir.toString())));
        SchemaReader schema = new SchemaReader();
        schema.parse(dir.resolve("Tasks.rsd").toString());
        // Parsing the written file back gives the same 15 rows.
        assertEquals(15, schema.getRows().size());
        // The refusal message is whatever LicenseInfo.getInstallRefusal() returns.
        assertEquals(LicenseInfo.getInstallRefusal(), assertThrows(Exception.class,
            () -> conn.executeQuery("EXEC SYS_ACTIVATELICENSE @ProductKey = 'k', @FileLocation = ?", dir.toString())).getMessage());
        // The procedure list contains no name starting with SYS_.
        assertFalse(java.util.Arrays.stream(conn.getDataSource().getProcedures(null, null, null)).anyMatch(p -> p.getName().startsWith("SYS_")));
    }

    @Test
    void anUnknownListIsAnError() throws Exception {
        ConnectionContext conn = connect("");
        // The SQL path also fails with a message naming the missing list, as getColumns does.
        Exception e = assertThrows(Exception.class, () -> conn.executeQuery("SELECT * FROM NoSuchList"));
        assertTrue(e.getMessage().contains("NoSuchList"), e.getMessage());
    }

    @Test
    void camlRules() throws Exception {
        ConnectionContext conn = connect("");
        // Built from the Tasks columns, ListItems lets CamlBuilder map display names to internal
        // ones, such as "Due Date" to DueDate.
        ListItems items = new ListItems(conn.getTableColumns("Tasks"));
        // Parses a WHERE clause and returns CamlBuilder.where for its criteria, passing strict to
        // both ParsedQuery and where; checked exceptions are wrapped because a BiFunction cannot
        // throw them.
        java.util.function.BiFunction<String, Boolean, String> caml = (where, strict) -> {
            try {
                BaseElement st = SqlSource.fromSql("SELECT * FROM Tasks WHERE " + where).getBaseElement();
                return new CamlBuilder(new ParsedQuery(st, new ParamList(), conn, strict), items, true).where(st.getCriteria(), strict);
            } catch (Exception x) {
                throw new RuntimeException(x);
            }
        };
        String id = "<FieldRef Name=\"ID\"/>";
        // A constant on the left is swapped to the right: "3 < ID" becomes ID greater than 3,
        // typed Counter.
        assertEquals("<Gt>" + id + "<Value Type=\"Counter\">3</Value></Gt>", caml.apply("3 < ID", true));
        assertEquals("<In>" + id + "<Values><Value Type=\"Counter\">1</Value><Value Type=\"Counter\">2</Value></Values></In>", caml.apply("ID IN (1, 2)", true));
        // BETWEEN becomes an And of Geq and Leq, both bounds inclusive.
        assertEquals("<And><Geq>" + id + "<Value Type=\"Counter\">2</Value></Geq><Leq>" + id + "<Value Type=\"Counter\">4</Value></Leq></And>",
            caml.apply("ID BETWEEN 2 AND 4", true));
        assertEquals("<IsNull><FieldRef Name=\"DueDate\"/></IsNull>", caml.apply("[Due Date] IS NULL", true));
        // '%x%' maps to Contains, with & escaped as &amp; inside the value.
        assertEquals("<Contains><FieldRef Name=\"Title\"/><Value Type=\"Text\">a&amp;b</Value></Contains>", caml.apply("Title LIKE '%a&b%'", true));
        assertEquals("<BeginsWith><FieldRef Name=\"Title\"/><Value Type=\"Text\">Sh</Value></BeginsWith>", caml.apply("Title LIKE 'Sh%'", true));
        assertNull(caml.apply("Title LIKE '%ip'", true), "EndsWith has no CAML");
        assertNull(caml.apply("Title = Status", true), "two columns");
        // "= NULL" is not turned into IsNull; only IS NULL is.
        assertNull(caml.apply("ID = NULL", true));
        // a part the site can't take: left out of an AND for the engine, but not out of an OR
        assertEquals("<Eq>" + id + "<Value Type=\"Counter\">1</Value></Eq>", caml.apply("ID = 1 AND UPPER(Title) = 'X'", false));
        assertNull(caml.apply("ID = 1 OR UPPER(Title) = 'X'", false));
        // In strict mode any untranslatable part makes the whole result null, even inside an AND.
        assertNull(caml.apply("ID = 1 AND UPPER(Title) = 'X'", true));
    }
}
