/*
 * Exercises the write side of the connection against a StandIn server that is started before each
 * test and stopped after it, so every test begins from the same lists, users and documents. Tests
 * drive work four ways: SYS_DATA and other scripts through runScript, individual operation classes
 * through run, the SharePointOperations dispatcher through operation, and SQL through sql or
 * executeQuery. The run, operation and sql helpers turn their results into plain rows or strings
 * so the tests can compare them with lists. Expected IDs and counts, such as item 13 or four
 * documents, assume the server's starting data and the order of steps within each test.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The write operations and stored procedures against a fresh SharePoint stand-in (stubs/) for each test. */
class SharePointWriteTest {
    /**
     * Replaced in every start call, so no test sees another test's writes.
     */
    StandIn standIn;
    ConnectionContext conn;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        // Basic credentials and the /sites/demo path under the server's base address; every helper
        // below reads its settings from this connection.
        conn = new ConnectionContext("URL=" + standIn.base + "/sites/demo;AuthScheme=Basic;User=alice;Password=secret");
    }

    /**
     * Runs after each test even when it fails, so the next test's fresh server is the only one
     * left running.
     */
    @AfterEach
    void stop() throws Exception {
        standIn.stop();
    }

    /**
     * Reads alternating name and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    static ParamSet inputs(String... nv) {
        ParamSet in = new ParamSet("_input");
        for (int i = 0; i < nv.length; i += 2) {
            in.addValue(nv[i], nv[i + 1]);
        }
        return in;
    }

    /** Runs one job as the script engine runs it: in a context over the connection. */
    List<ParamSet> run(Cursor job, String... nv) throws Exception {
        // Rows arrive through the callback in the order the job emits them, so tests may index
        // them with get(0) or get(4).
        List<ParamSet> rows = new ArrayList<>();
        RequestContext rc = new RequestContext(inputs(nv), conn.getSettings(), r -> rows.add(r.getParams()));
        // The jobs look up the connection by this attribute name; without it they would have no
        // site to call.
        rc.setAttribute("connection", conn);
        rc.run(job);
        return rows;
    }

    /** Runs SharePointOperations (sharepointadoExecuteOperation) for the SQL statement (null for none) with the inputs. */
    List<ParamSet> operation(String statement, String... nv) throws Exception {
        List<ParamSet> rows = new ArrayList<>();
        // Built exactly like run, but also sets the query attribute that SharePointOperations
        // reads for paging limits and batch checks.
        RequestContext rc = new RequestContext(inputs(nv), conn.getSettings(), r -> rows.add(r.getParams()));
        rc.setAttribute("connection", conn);
        // A null statement leaves the attribute null, which the paging test uses to get a next
        // marker on every full page; a statement is parsed first and only its base element is
        // passed on.
        rc.setAttribute("query", statement == null ? null : SqlSource.fromSql(statement).getBaseElement());
        rc.run(new SharePointOperations());
        return rows;
    }

    /** The rows of a statement run through the connection's engine, as text. */
    List<List<String>> sql(String statement, Object... parameters) throws Exception {
        // Parameters bind to the question marks in order, as in the EXEC, CALL and WHERE cases
        // below.
        Table t = conn.executeQuery(statement, parameters);
        List<List<String>> out = new ArrayList<>();
        while (t.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < t.getColumnCount(); i++) {
                // String.valueOf turns every value into text, so numbers come back as "4.0" and
                // timestamps in their toString form.
                row.add(String.valueOf(t.getValue(i)));
            }
            out.add(row);
        }
        return out;
    }

    List<String> column(List<ParamSet> rows, String name) {
        List<String> out = new ArrayList<>();
        // Keeps the rows' order, so list equality also checks the order the site returned.
        rows.forEach(r -> out.add(r.getValue(name)));
        return out;
    }

    @Test
    void insertUpdateDeleteItemsThroughSysData() throws Exception {
        // POST on SYS_DATA inserts into the list named by Table; the other inputs are field
        // values, including the display name "Due Date" with its space.
        List<ParamSet> added = conn.runScript("SYS_DATA.RSD", "POST", inputs("Table", "Tasks", "Title", "New task", "Priority", "2", "Due Date", "2025-01-01T00:00:00Z"), null);
        String id = added.get(0).getValue("ID");
        // Tasks holds twelve items at the start, so the first new item gets ID 13.
        assertEquals("13", id);
        // MERGE changes only the fields given; Title, Priority and Due Date stay as inserted.
        conn.runScript("SYS_DATA.RSD", "MERGE", inputs("Table", "Tasks", "ID", id, "Status", "Closed"), null);
        // Fields "*" returns every field under its internal name, so Due Date is read back as
        // DueDate.
        ParamSet item = run(new ListItemReader(), "list", "Tasks", "itemid", id, "fields", "*").get(0);
        assertEquals(List.of("New task", "Closed", "2", "2025-01-01T00:00:00Z", "2.0"),
            List.of(item.getValue("Title"), item.getValue("Status"), item.getValue("Priority"), item.getValue("DueDate"), item.getValue("_UIVersionString")));
        conn.runScript("SYS_DATA.RSD", "DELETE", inputs("Table", "Tasks", "ID", id), null);
        // After the delete the list is back to its twelve items; maxresults 100 is large enough to
        // fetch them all in one page.
        assertEquals(12, run(new ListItemsOperation(), "list", "Tasks", "maxresults", "100").size());

        // the site's refusal comes back with its text: a required field missing, an unknown item
        InfoException required = assertThrows(InfoException.class, () -> conn.runScript("SYS_DATA.RSD", "POST", inputs("Table", "Tasks", "Status", "Open"), null));
        // The message is also the assertion's failure text, so a mismatch shows what the site
        // actually said.
        assertTrue(required.getMessage().contains("Title is required"), required.getMessage());
        // ID 99 is not in the list, so the MERGE fails with the site's own refusal.
        InfoException missing = assertThrows(InfoException.class, () -> conn.runScript("SYS_DATA.RSD", "MERGE", inputs("Table", "Tasks", "ID", "99", "Status", "x"), null));
        assertTrue(missing.getMessage().contains("Item does not exist"), missing.getMessage());
    }

    @Test
    void uploadWithMetadataCopyCheckOutAndIn(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // FileContent travels as Base64; the library stores the five decoded bytes of "first".
        String content = Base64.getEncoder().encodeToString("first".getBytes(StandardCharsets.UTF_8));
        // MetadataName and MetadataValue pair up by position, so here Title is set on the uploaded
        // file.
        ParamSet in = inputs("Library", "Shared Documents", "Name", "report.txt", "FileContent", content, "ReturnID", "true",
            "MetadataName", "Title", "MetadataValue", "Quarterly report");
        List<ParamSet> up = conn.runScript("UPLOADDOCUMENT.RSB", "POST", in, null);
        assertEquals("Success", up.get(0).getValue("result"));
        // The library starts with three documents, so the upload becomes item 4 and the copy below
        // item 5.
        assertEquals("4", up.get(0).getValue("ID"));
        assertEquals("sites/demo/Shared Documents/report.txt", up.get(0).getValue("FileRef"));
        // Reading the new item as a list item shows the metadata was written to it, not just to
        // the upload result.
        assertEquals("Quarterly report", run(new ListItemReader(), "list", "Shared Documents", "itemid", "4", "fields", "*").get(0).getValue("Title"));

        ParamSet copy = run(new DocumentCopyHandler(), "library", "Shared Documents", "DocumentName", "report.txt", "NewLibrary", "Shared Documents",
            "NewDocumentName", "copy.txt", "ReturnID", "true").get(0);
        assertEquals("5", copy.getValue("ID"));
        Path local = dir.resolve("copy.txt");
        // Downloading the copy to a local file checks that its content, not only its name, was
        // duplicated.
        run(new DownloadDocumentOperation(), "library", "Shared Documents", "RemoteFile", "copy.txt", "localfile", local.toString());
        assertEquals("first", Files.readString(local));
        ParamSet copied = run(new ListItemReader(), "list", "Shared Documents", "itemid", "5", "fields", "*").get(0);
        // The copy keeps the source's Title, so metadata travels with DocumentCopyHandler.
        assertEquals("Quarterly report", copied.getValue("Title"));

        run(new CheckOutDocumentOperation(), "library", "Shared Documents", "RemoteFile", "report.txt");
        // A document already checked out cannot be checked out again; the refusal surfaces as an
        // InfoException.
        InfoException twice = assertThrows(InfoException.class, () -> run(new CheckOutDocumentOperation(), "library", "Shared Documents", "RemoteFile", "report.txt"));
        assertTrue(twice.getMessage().contains("did not check out"));
        Files.writeString(dir.resolve("v2.txt"), "second");
        // Check-in uploads the local file's content, "second", with Comment v2 as the new version.
        run(new CheckInDocumentOperation(), "library", "Shared Documents", "RemoteFile", "report.txt", "localfile", dir.resolve("v2.txt").toString(), "Comment", "v2");
        List<ParamSet> versions = run(new ListVersionsOperation(), "library", "Shared Documents", "RemoteFile", "report.txt");
        assertEquals("v2", versions.get(0).getValue("comments"));
        // The newest version comes first; its size 6 is the byte length of "second".
        assertEquals("6", versions.get(0).getValue("size"));
        run(new DeleteDocumentOperation(), "library", "Shared Documents", "Path", "copy.txt");
        // Three original documents plus report.txt remain once the copy is gone.
        assertEquals(4, run(new ListDocumentsOperation(), "library", "Shared Documents").size());
    }

    @Test
    void addUpdateAndDeleteColumns() throws Exception {
        // Adds a required decimal column; the handler call below then changes that same column.
        run(new AddListColumnOperation(), "list", "Tasks", "ColumnName", "Budget", "ColumnType", "decimal", "Required", "true");
        // the update keeps the requested type (it used to be overwritten)
        assertEquals("Success", run(new SharePointAddColumnHandler(), "list", "Tasks", "ColumnName", "Budget", "DisplayName", "Cost", "ColumnType", "currency").get(0).getValue("Result"));
        // Stays null unless the list describes a column named Budget, in which case the later
        // getValue calls use it.
        ParamSet budget = null;
        for (ParamSet f : run(new DescribeListOperation(), "list", "Tasks")) {
            // Keeps the last row whose internal Name is Budget; the internal name does not change
            // when the display name becomes Cost.
            budget = "Budget".equals(f.getValue("Name")) ? f : budget;
        }
        // The requested currency type comes back as Currency and the required flag as TRUE.
        assertEquals(List.of("Cost", "Currency", "TRUE"), List.of(budget.getValue("DisplayName"), budget.getValue("Type"), budget.getValue("Required")));
        // The connection's own column list shows the display name Cost, not the internal name.
        assertTrue(column(conn.getColumns("Tasks"), "ColumnName").contains("Cost"));
        // SharePointAddColumnHandler updates an existing column, so naming a column the list lacks
        // is refused.
        InfoException absent = assertThrows(InfoException.class, () -> run(new SharePointAddColumnHandler(), "list", "Tasks", "ColumnName", "Nope"));
        assertTrue(absent.getMessage().contains("Nope column is not found"));
        // Deletion goes by the internal name Budget even though its display name is now Cost.
        run(new DeleteListColumnOperation(), "list", "Tasks", "ColumnName", "Budget");
        assertFalse(column(run(new DescribeListOperation(), "list", "Tasks"), "Name").contains("Budget"));

        // Columns holds Field XML that is added to the new list.
        run(new AddListOperation(), "list", "Notes", "Template", "GenericList", "Columns", "<Field Name=\"Body\" Type=\"Note\"/>");
        assertTrue(column(run(new DescribeListOperation(), "list", "Notes"), "Name").contains("Body"));
        // After the rename the list is reached as Memos, which is why the next lines use that
        // title.
        run(new UpdateListOperation(), "list", "Notes", "Title", "Memos");
        // The mask's trailing asterisk is a wildcard, so only titles starting with Mem match.
        assertEquals(List.of("Memos"), column(run(new ListListsOperation(), "mask", "Mem*"), "Title"));
        run(new DeleteListOperation(), "list", "Memos");
        // With Memos gone, two lists remain.
        assertEquals(2, run(new ListListsOperation()).size());
    }

    @Test
    void addAndDeleteAViewThroughTheViewsScript() throws Exception {
        // The Query input is a CAML Where clause that limits the new view to Open tasks.
        ParamSet view = conn.runScript("VIEWS.RSD", "POST", inputs("List", "Tasks", "Name", "Mine", "Fields", "ID,Title",
            "Query", "<Where><Eq><FieldRef Name=\"Status\"/><Value Type=\"Choice\">Open</Value></Eq></Where>"), null).get(0);
        // The row's id is the list name and the view's id joined by a bar; DELETE below parses
        // that form.
        assertEquals("Tasks|" + view.getValue("viewid"), view.getValue("id"));
        assertEquals("ID,Title", view.getValue("fields"));
        List<ParamSet> views = conn.runScript("VIEWS.RSD", "GET", inputs("List", "Tasks"), null);
        // The new view appears among the list's two existing views.
        assertEquals(List.of("All Items", "Mine", "Open Tasks"), column(views, "name"));
        conn.runScript("VIEWS.RSD", "DELETE", inputs("id", view.getValue("id")), null);
        assertEquals(2, conn.runScript("VIEWS.RSD", "GET", inputs("List", "Tasks"), null).size());
        // An id without a bar cannot be split into list and view, so the script refuses it.
        InfoException bad = assertThrows(InfoException.class, () -> conn.runScript("VIEWS.RSD", "DELETE", inputs("id", "no-bar"), null));
        assertTrue(bad.getMessage().contains("Invalid Id"));
    }

    @Test
    void usersGroupsRolesPermissionsAndSubsites() throws Exception {
        // The site starts with three users.
        assertEquals(List.of("demo\\ann", "demo\\bob", "demo\\cy"), column(run(new ListUsersOperation()), "LoginName"));
        // A new login is added to the site and to the group in one step.
        run(new AddUsersToGroupOperation(), "LoginName", "demo\\dee", "Name", "Dee", "Group", "Demo Owners");
        assertEquals(List.of("demo\\ann", "demo\\dee"), column(run(new ListUsersOperation(), "Group", "Demo Owners"), "LoginName"));
        // Removing ann from Demo Owners leaves her on the site and in her other groups, as the
        // later user list shows.
        run(new DeleteUserFromGroupOperation(), "LoginName", "demo\\ann", "Group", "Demo Owners");
        assertEquals(List.of("Demo Members"), column(run(new ListGroupsOperation(), "UserName", "demo\\bob"), "Name"));
        run(new AddGroupsOperation(), "Name", "Testers", "Description", "QA", "OwnerLogin", "demo\\ann");
        run(new UpdateGroupOperation(), "Name", "Testers", "NewName", "QA Team");
        // The renamed group is the third one listed and keeps the owner given when it was added.
        assertEquals("demo\\ann", run(new ListGroupsOperation()).get(2).getValue("OwnerLogin"));
        run(new DeleteGroupOperation(), "Name", "QA Team");
        assertEquals(2, run(new ListGroupsOperation()).size());

        run(new AddRolesOperation(), "Name", "Approve", "Description", "Can approve", "Permissions", "16");
        // Assigning the role to bob lets the next call find it by his user name.
        run(new AddUsersToRoleOperation(), "LoginName", "demo\\bob", "Role", "Approve");
        ParamSet role = run(new ListRolesOperation(), "UserName", "demo\\bob").get(0);
        assertEquals(List.of("Approve", "16"), List.of(role.getValue("Name"), role.getValue("Permissions")));
        run(new UpdateRoleOperation(), "Name", "Approve", "newname", "Approver");
        // Renaming a role keeps the Permissions value it was created with.
        assertEquals("16", run(new ListRolesOperation(), "UserName", "demo\\bob").get(0).getValue("Permissions"));
        run(new DeleteRoleOperation(), "Name", "Approver");
        // With the added role deleted, three roles remain.
        assertEquals(3, run(new ListRolesOperation()).size());
        run(new UpdateUserOperation(), "LoginName", "demo\\cy", "Email", "cy@new.test");
        // DeleteUserOperation removes dee from the site, leaving the three original users with
        // cy's new Email.
        run(new DeleteUserOperation(), "LoginName", "demo\\dee");
        assertEquals(List.of("ann@demo.test", "bob@demo.test", "cy@new.test"), column(run(new ListUsersOperation()), "Email"));

        // Permissions on a list come back one row per role assignment, in the site's order.
        List<ParamSet> perms = run(new ListPermissionsOperation(), "ObjectName", "Tasks", "ObjectType", "List");
        assertEquals(List.of("Full Control", "Contribute", "Read"), column(perms, "RoleName"));
        assertEquals("0x7fffffffffffffff", run(new ListItemPermissionsOperation(), "ObjectName", "Tasks", "ItemID", "3").get(0).getValue("Mask"));
        // ExportHandler lists the subsites of the connection's site by title.
        assertEquals(List.of("Team", "Projects"), column(run(new ExportHandler()), "Title"));
        // The cookie operation returns the session cookie as a single name=value string.
        assertTrue(run(new GetCookieOperation()).get(0).getValue("Cookie").startsWith("FedAuth="));
    }

    @Test
    void attachmentsAndInputChecks(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "attached");
        // The returned URL is the attachment's full address, which the download and delete calls
        // below take as their only file reference.
        String url = run(new AddAttachmentOperation(), "list", "Tasks", "ItemId", "2", "File", dir.resolve("a.txt").toString()).get(0).getValue("URL");
        assertTrue(url.endsWith("/Lists/Tasks/Attachments/2/a.txt"), url);
        assertEquals(List.of(url), column(run(new ListAttachmentsOperation(), "list", "Tasks", "itemid", "2"), "URL"));
        // Downloading by full URL needs no list or item inputs.
        run(new DownloadAttachmentOperation(), "RemoteFile", url, "localfile", dir.resolve("b.txt").toString());
        assertEquals("attached", Files.readString(dir.resolve("b.txt")));
        run(new DeleteAttachmentOperation(), "list", "Tasks", "URL", url);
        // Once the only attachment is deleted, the item lists none.
        assertTrue(run(new ListAttachmentsOperation(), "list", "Tasks", "itemid", "2").isEmpty());

        // the scripts' required inputs, and the operations' own
        InfoException script = assertThrows(InfoException.class, () -> conn.runScript("ADDLIST.RSB", "POST", inputs("Description", "x"), null));
        // Scripts check required inputs before calling the site, so the message names the missing
        // input exactly.
        assertEquals("The input Name is required.", script.getMessage());
        InfoException op = assertThrows(InfoException.class, () -> run(new ListAttachmentsOperation(), "list", "Tasks"));
        // The operation classes check their own inputs with a differently worded message.
        assertEquals("The input, 'itemid' must be specified.", op.getMessage());
        InfoException upload = assertThrows(InfoException.class, () -> conn.runScript("UPLOADDOCUMENT.RSB", "POST",
            inputs("Library", "Shared Documents", "Name", "x.txt", "FileContent", "eA==", "ReturnID", "true", "MetadataName", "Title,Status", "MetadataValue", "a"), null));
        // Two MetadataName entries against one MetadataValue are refused before any upload.
        assertTrue(upload.getMessage().contains("corresponding MetadataValue"), upload.getMessage());
    }

    @Test
    void storedProceduresRunThroughTheOperationAndFromSql() throws Exception {
        // the scripts call sharepointadoExecuteOperation, which runs the operation named by operationname
        assertEquals("Success", conn.runScript("CHECKOUTDOCUMENT.RSB", "POST", inputs("Library", "Shared Documents", "RemoteFile", "plan.docx"), null).get(0).getValue("Result"));
        // A GET on GROUPS.RSD with null inputs returns every group.
        assertEquals(List.of("Demo Owners", "Demo Members"), column(conn.runScript("GROUPS.RSD", "GET", null, null), "Name"));
        // EXEC names the inputs; CALL gives them in the order the script declares them
        assertEquals(List.of(List.of("Success")), sql("EXEC CheckInDocument Library = 'Shared Documents', RemoteFile = 'plan.docx', Comment = ?", "v2"));
        assertEquals("v2", run(new ListVersionsOperation(), "library", "Shared Documents", "RemoteFile", "plan.docx").get(0).getValue("comments"));
        // CALL is positional: the question mark fills the script's first declared input and the
        // literal fills the group.
        sql("CALL AddUserToGroup(?, 'Demo Owners')", "demo\\dee");
        assertEquals(List.of("demo\\ann", "demo\\dee"), column(run(new ListUsersOperation(), "Group", "Demo Owners"), "LoginName"));
        // "Library/folder": the library becomes the folder of its default view, with the folder under it
        sql("EXEC CreateFolder @Library = 'Shared Documents', @Name = 'reports'"); // T-SQL's @name = value
        assertEquals(4, operation(null, "operationname", "spsListDocuments", "library", "Shared Documents").size());
        // The new reports folder is empty, so listing "Shared Documents/reports" gives no rows.
        assertEquals(0, operation(null, "operationname", "spsListDocuments", "library", "Shared Documents/reports").size());

        // CopyDocument copies, then reads the named metadata of the source (a SELECT it builds) and writes it to the copy
        Table copied = conn.executeQuery("EXEC CopyDocument DocumentName = 'budget.xlsx', DocumentLibrary = 'Shared Documents', NewDocumentLibrary = 'Shared Documents', NewDocumentName = ?, ReturnID = 'true', MetadataName = ?", "b2.xlsx", "Title,Modified");
        assertTrue(copied.next());
        // Columns 0, 1 and 6 of the result row hold Result, ID and FileRef.
        assertEquals(List.of("Success", "5", "sites/demo/Shared Documents/b2.xlsx"), List.of(copied.getValue(0), copied.getValue(1), copied.getValue(6)));
        // The copy is item 5 and carries the source's Title, Budget, read back through an ordinary
        // SELECT.
        assertEquals(List.of(List.of("5", "Budget")), sql("SELECT ID, Title FROM [Shared Documents] WHERE Name = 'b2.xlsx'"));

        // EXEC reaches the same required-input check as runScript, with the same message.
        InfoException required = assertThrows(InfoException.class, () -> sql("EXEC AddList Description = 'x'"));
        assertEquals("The input Name is required.", required.getMessage());
        assertTrue(assertThrows(InfoException.class, () -> sql("EXEC NoSuch")).getMessage().contains("The stored procedure NoSuch does not exist"));
        // An operationname with no mapping is refused by the dispatcher.
        assertTrue(assertThrows(InfoException.class, () -> operation(null, "operationname", "spsNope")).getMessage().contains("[spsNope] has not been mapped"));
        // Without operationname the dispatcher has nothing to run and says so.
        assertEquals("The input, 'operationname' must be specified.", assertThrows(InfoException.class, () -> operation(null, "list", "Tasks")).getMessage());
    }

    @Test
    void viewsAndAttachmentsAreTablesOfTheirScripts(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // a SELECT hands the WHERE's values to the GET script as its inputs; INSERT, UPDATE and DELETE run POST, MERGE and DELETE
        assertEquals(List.of(List.of("All Items", "HTML", "true"), List.of("Open Tasks", "HTML", "false")), sql("SELECT Name, Type, IsDefault FROM Views WHERE List = ?", "Tasks"));
        // An INSERT on Views runs the script's POST with the column values as inputs.
        sql("INSERT INTO Views (List, Name, Fields) VALUES ('Tasks', 'Mine', 'ID,Title')");
        // UPDATE runs MERGE; List and Name from the WHERE identify the view to change.
        sql("UPDATE Views SET Name = 'Mine2' WHERE List = 'Tasks' AND Name = 'Mine'");
        String id = sql("SELECT ID FROM Views WHERE List = 'Tasks' AND Name = 'Mine2'").get(0).get(0);
        // Selecting by the returned ID finds the renamed view, so that ID identifies it.
        assertEquals(List.of(List.of("Tasks", "ID,Title")), sql("SELECT List, Fields FROM Views WHERE ID = ?", id));
        sql("DELETE FROM Views WHERE ID = ?", id);
        // Only the two views the list started with are left.
        assertEquals(2, sql("SELECT * FROM Views WHERE List = 'Tasks'").size());
        // A SELECT without List in its WHERE gives the GET script no list to read, and it refuses.
        assertEquals("The List must be specified to return Views.", assertThrows(Exception.class, () -> sql("SELECT * FROM Views")).getMessage());

        Files.writeString(dir.resolve("a.txt"), "attached");
        // CALL fills AddAttachment's inputs in declared order: the local file, the list and the
        // item ID.
        sql("CALL AddAttachment(?, 'Tasks', '2')", dir.resolve("a.txt").toString());
        assertEquals(List.of(List.of("a.txt", "2")), sql("SELECT Name, ItemID FROM Attachments WHERE List = 'Tasks' AND ItemID = '2'"));
        // The WHERE's List, ItemID and Name identify the attachment the DELETE script removes.
        sql("DELETE FROM Attachments WHERE List = 'Tasks' AND ItemID = '2' AND Name = 'a.txt'");
        // With the only attachment gone, the table is empty for that item.
        assertEquals(List.of(), sql("SELECT * FROM Attachments WHERE List = 'Tasks' AND ItemID = '2'"));
    }

    @Test
    void usersGroupsAndRolesAreTablesOfTheirScripts() throws Exception {
        // Group is bracketed as a column name; its value becomes the GET script's input.
        assertEquals(List.of(List.of("demo\\bob", "Demo Members"), List.of("demo\\cy", "Demo Members")), sql("SELECT LoginName, [Group] FROM Users WHERE [Group] = 'Demo Members'"));
        assertEquals(List.of(List.of("Contribute")), sql("SELECT Name FROM Roles WHERE GroupName = 'Demo Members'"));
        // The question mark supplies OwnerLogin, which the SELECT below reads back.
        sql("INSERT INTO Groups (Name, Description, OwnerLogin) VALUES ('QA', 'Testers', ?)", "demo\\ann");
        // a new value of the key is the script's NewName
        sql("UPDATE Groups SET Name = 'QA Team', Description = 'Quality' WHERE Name = 'QA'");
        // LIKE with a trailing percent matches QA Team.
        assertEquals(List.of(List.of("QA Team", "Quality", "demo\\ann")), sql("SELECT Name, Description, OwnerLogin FROM Groups WHERE Name LIKE 'QA%'"));
        sql("DELETE FROM Groups WHERE Name = 'QA Team'");
        // Deleting QA Team leaves the two original groups.
        assertEquals(List.of(List.of("Demo Owners"), List.of("Demo Members")), sql("SELECT Name FROM Groups"));
        // the WHERE's other inputs go with the key: the user leaves the group, not the site
        sql("DELETE FROM Users WHERE LoginName = ? AND [Group] = 'Demo Members'", "demo\\cy");
        // Only bob remains in Demo Members once cy leaves it.
        assertEquals(List.of(List.of("demo\\bob")), sql("SELECT LoginName FROM Users WHERE [Group] = 'Demo Members'"));
        // cy is still a site user, so the table still has three rows.
        assertEquals(3, sql("SELECT * FROM Users").size());
        // where the script throws, that is the answer
        assertEquals("The insert user operation does not support.", assertThrows(Exception.class, () -> sql("INSERT INTO Users (LoginName) VALUES ('x')")).getMessage());
    }

    @Test
    void operationRowsArePagedUpToTheStatementsLimit() throws Exception {
        // spsListItems returns at most maxresults rows per call.
        List<ParamSet> page = operation(null, "operationname", "spsListItems", "list", "Tasks", "maxresults", "5");
        assertEquals(5, page.size());
        // The last row of a full page carries the rows@next marker to ask for the next page.
        String next = page.get(4).getValue("rows@next");
        // The marker ends with a newline and 5, the number of rows this page returned.
        assertTrue(next.endsWith("\n5"), next);
        // Passing the marker back starts after the first five items, giving IDs 6 to 10.
        assertEquals(List.of("6", "7", "8", "9", "10"), column(operation(null, "operationname", "spsListItems", "list", "Tasks", "maxresults", "5", "rows@next", next), "ID"));
        // the page whose marker reaches the statement's LIMIT is the last
        assertNull(operation("SELECT * FROM Tasks LIMIT 5", "operationname", "spsListItems", "list", "Tasks", "maxresults", "5").get(4).getValue("rows@next"));
        // a write fed by a query is refused
        InfoException batch = assertThrows(InfoException.class, () -> operation("INSERT INTO Tasks (Title) SELECT Title FROM Tasks", "operationname", "spsUpdateItem", "list", "Tasks"));
        // The message names the table, so the refusal is tied to the statement's target list.
        assertTrue(batch.getMessage().contains("The batch operation is not supported for the 'Tasks' table"), batch.getMessage());
    }

    @Test
    void insertUpdateAndDeleteThroughTheEngine() throws Exception {
        // The four parameters are a String, an int, a Timestamp and a boolean; the result's row
        // count is the number of items inserted.
        assertEquals(1, conn.executeQuery("INSERT INTO Tasks (Title, Priority, [Due Date], Done) VALUES (?, ?, ?, ?)",
            "From SQL", 4, java.sql.Timestamp.valueOf("2025-03-01 08:30:00"), true).getRowCount());
        // The new item is 13; Priority reads back as a number, 4.0, and Due Date in Timestamp's
        // text form.
        assertEquals(List.of(List.of("13", "From SQL", "4.0", "2025-03-01 08:30:00.0", "true")), sql("SELECT ID, Title, Priority, [Due Date], Done FROM Tasks WHERE Title = 'From SQL'"));
        // UPDATE ... WHERE: the engine selects the rows and the new values (the site can run neither here), then updates each item by its ID
        assertEquals(2, conn.executeQuery("UPDATE Tasks SET Status = 'Done', Priority = 5 WHERE UPPER(Title) LIKE '%SPEC'").getRowCount());
        // Only items 1 and 2 had titles ending in SPEC, and both received the new Status and
        // Priority.
        assertEquals(List.of(List.of("1", "Done", "5.0"), List.of("2", "Done", "5.0")), sql("SELECT ID, Status, Priority FROM Tasks WHERE Status = 'Done'"));
        // DELETE by ID goes to the item; any other WHERE selects the IDs first
        assertEquals(1, conn.executeQuery("DELETE FROM Tasks WHERE ID = ?", 13).getRowCount());
        // Three items match both conditions, so 12 minus 3 leaves the 9 counted next.
        assertEquals(3, conn.executeQuery("DELETE FROM Tasks WHERE Priority = 3 AND Status = 'Closed'").getRowCount());
        // COUNT(*) comes back as text through the sql helper.
        assertEquals(List.of(List.of("9")), sql("SELECT COUNT(*) FROM Tasks"));
        // without a WHERE the site gets the UPDATE, and each item's SET value is read from that item
        assertEquals(9, conn.executeQuery("UPDATE Tasks SET Priority = Priority * 10").getRowCount());
        // Every Priority was multiplied by ten, so a priority of 1 became 10.0 and one of 5 became
        // 50.0.
        assertEquals(List.of(List.of("10.0", "50.0")), sql("SELECT MIN(Priority), MAX(Priority) FROM Tasks"));

        // Through SQL the missing Title is refused with the same text as through SYS_DATA.
        assertTrue(assertThrows(InfoException.class, () -> sql("INSERT INTO Tasks (Status) VALUES ('Open')")).getMessage().contains("Title is required"));
        assertTrue(assertThrows(InfoException.class, () -> sql("INSERT INTO Tasks (Title) SELECT Title FROM Tasks")).getMessage().contains("batch operation is not supported"));
        // ShowVersionViews makes the version tables such as Tasks_Versions visible to statements.
        conn.setProperty("ShowVersionViews", "true");
        // Version tables can be read but not written, so a DELETE on one is refused.
        assertTrue(assertThrows(InfoException.class, () -> sql("DELETE FROM Tasks_Versions WHERE ID = 1")).getMessage().contains("Tasks_Versions is read only"));
    }
}
