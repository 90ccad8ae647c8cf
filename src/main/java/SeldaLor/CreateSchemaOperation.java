/*
 * Builds the schema file of one table as text in memory, then writes it in one step. The columns
 * come from the connection, and the directory comes from the inputs or the connection. The result
 * goes back to the context as a single row. Every name and description is XML-escaped, and nothing
 * is written until the whole document is built, so a failure while reading columns leaves no
 * partial file.
 */
package SeldaLor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The sharepointadoCreateSchema operation (the CreateSchema procedure): writes the schema file of
 * a table, "{Table}.rsd" in SchemaDirectory (by default the connection's Location): an rsb:info
 * with the table's columns as attr elements, which SchemaReader reads, and the scripts that read
 * and write the table through sys_data's operations. Outputs Result, SchemaFile and Columns.
 */
public class CreateSchemaOperation implements Cursor {
	public void execute(Context context) throws ConnectorException {
		ConnectionContext connection = (ConnectionContext) context.getObject("connection");
		String table = context.getInput("Table");
		String dir = PlatformUtil.orDefault(context.getInput("SchemaDirectory"), connection.getProperty("Location"));
		if (PlatformUtil.isEmpty(dir)) {
			throw new InfoException("SharePointException", "Give the SchemaDirectory input or the Location property.");
		}
		String data = PlatformUtil.orDefault(System.getenv("XDG_DATA_HOME"), System.getProperty("user.home") + "/.local/share");
		// A %APPDATA% token in the directory becomes the XDG data home, else .local/share under
		// the user's home, and backslashes become slashes; e.g. %APPDATA%\schemas with home
		// /home/u and no XDG_DATA_HOME gives /home/u/.local/share/schemas/{Table}.rsd.
		File file = new File(dir.replace("%APPDATA%", data).replace('\\', '/'), table + ".rsd");
		Column[] columns = connection.getTableColumns(table);
		StringBuilder sb = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n");
		sb.append("  <rsb:info title=\"").append(PlatformUtil.escapeXml(table)).append("\" description=\"")
			.append(PlatformUtil.escapeXml(PlatformUtil.orDefault(context.getInput("TableDescription"), ""))).append("\">\n");
		for (Column c : columns) {
			sb.append("    <attr name=\"").append(PlatformUtil.escapeXml(c.getName())).append("\" xs:type=\"").append(PlatformUtil.escapeXml(c.getTypeName()))
				.append("\" key=\"").append(c.isKey()).append("\" readonly=\"").append(c.isReadOnly()).append("\" other:internalcolumnname=\"")
				.append(PlatformUtil.escapeXml(PlatformUtil.orDefault(c.getProperty("internalcolumnname"), c.getName()))).append("\" desc=\"")
				.append(PlatformUtil.escapeXml(PlatformUtil.orDefault(c.getDescription(), ""))).append("\"/>\n");
		}
		sb.append("  </rsb:info>\n  <rsb:set attr=\"_input.Table\" value=\"").append(PlatformUtil.escapeXml(table)).append("\"/>\n");
		// Each pair is an HTTP method and the operation suffix its script calls; e.g. POST calls
		// sharepointadoExecuteInsert.
		String[][] scripts = {{"GET", "Select"}, {"POST", "Insert"}, {"MERGE", "Update"}, {"DELETE", "Delete"}};
		for (String[] s : scripts) {
			sb.append("  <rsb:script method=\"").append(s[0]).append("\">\n    <rsb:call op=\"sharepointadoExecute").append(s[1])
				.append("\" input=\"_input\" ignoreprefix=\"sps\" output=\"toout\">\n      <rsb:push item=\"toout\"/>\n    </rsb:call>\n  </rsb:script>\n");
		}
		sb.append("</rsb:script>\n");
		try {
			// A relative file has no parent until it is made absolute; the directories are made
			// first so that a missing folder does not fail the write.
			file.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new InfoException("SharePointException", "Cannot write the schema file " + file + ": " + ErrorFactory.describe(e), e);
		}
		context.setValue("Result", "Success");
		context.setValue("SchemaFile", file.getAbsolutePath());
		// Columns is the count of attr elements written.
		context.setValue("Columns", String.valueOf(columns.length));
		context.addRow();
	}

	public String getDescription() {
		return "sharepointadoCreateSchema";
	}
}
