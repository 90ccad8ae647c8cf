package SeldaLor;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of the SharePoint operations that SharePointOperations runs by name: each makes its
 * SOAP calls (or file transfers) with a client configured from the job's inputs, and writes its
 * rows to the context. Protocol errors go through SharePointSettings.rethrowPlatformError.
 */
public abstract class SoapOperation implements Cursor {
    protected Context context;
    protected SoapClient client;

    @Override
    public void execute(Context context) throws ConnectorException {
        this.context = context;
        this.client = new SoapClient();
        // The connection must be configured before run makes any call.
        SharePointSettings.configureConnection(context, client);
        try {
            run();
            // Reached only when run succeeds; other exceptions pass through without being logged.
            SharePointSettings.logConnection(context, client);
        } catch (WrappedProtocolException e) {
            SharePointSettings.logConnectionError(context, client, e);
            SharePointSettings.rethrowPlatformError(context, e);
        }
    }

    /** The operation's calls and rows. */
    protected abstract void run() throws ConnectorException;

    @Override
    public String getDescription() {
        return getClass().getSimpleName();
    }

    /** The first of the inputs that has a value, or null. */
    protected String input(String... names) {
        for (String n : names) {
            // An empty input counts as missing and the next name is tried.
            String v = context.getInput(n);
            if (!PlatformUtil.isEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    /** Like input, but a missing value is the error the operations give for a required input. */
    protected String required(String... names) throws InfoException {
        String v = input(names);
        if (v == null) {
            // The message names only the first of the alternative inputs.
            throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] {names[0]});
        }
        return v;
    }

    /** The SOAP parameter elements of name/value pairs; a null value gives no element. */
    protected static String params(String... nameValues) {
        StringBuilder sb = new StringBuilder();
        // A trailing name without a value is ignored.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append(SoapClient.param(nameValues[i], nameValues[i + 1]));
        }
        return sb.toString();
    }

    protected Element call(String service, String method, String... nameValues) {
        return client.call(service, method, params(nameValues));
    }

    /** Writes the attributes of the element as one row. */
    protected void row(Element e) throws InfoException {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            // Namespace declarations are attributes in the DOM and would otherwise become columns.
            if (!a.getNodeName().startsWith("xmlns")) {
                context.setValue(a.getNodeName(), a.getNodeValue());
            }
        }
        context.addRow();
    }

    /**
     * One row for each descendant element of that name (User, Group, Role, Web, ...); the pairs
     * rename attributes to the table's column names.
     */
    protected int rows(Element result, String name, String... renames) throws InfoException {
        Vector<Element> found = new Vector<>();
        collect(result, name, found);
        for (Element e : found) {
            for (int i = 0; i + 1 < renames.length; i += 2) {
                // Renaming edits the DOM element in place and only when the old attribute exists,
                // so an absent attribute leaves no column for it.
                if (e.hasAttribute(renames[i])) {
                    e.setAttribute(renames[i + 1], e.getAttribute(renames[i]));
                    e.removeAttribute(renames[i]);
                }
            }
            row(e);
        }
        return found.size();
    }

    private static void collect(Element parent, String name, Vector<Element> out) {
        for (Element e : SoapClient.children(parent, null)) {
            // The match ignores case and namespace prefix, and the elements inside a match are not
            // searched, so a nested element of the same name gives no row of its own.
            if (name.equalsIgnoreCase(e.getLocalName())) {
                out.add(e);
            } else {
                collect(e, name, out);
            }
        }
    }

    /** The row of a call that returns nothing but success. */
    protected void success() throws InfoException {
        context.setValue("Result", "Success");
        context.addRow();
    }

    /**
     * Sends the methods of a Lists.UpdateListItems batch and returns its Result elements; a
     * method that failed is thrown with SharePoint's error text and code.
     */
    protected Vector<Element> updateItems(String list, String methods) throws InfoException {
        // OnError="Continue" lets later methods run after one fails, so by the time the first
        // failing Result throws, other methods of the batch may already be applied.
        Element result = client.call("Lists", "UpdateListItems", SoapClient.param("listName", list)
            + "<updates><Batch OnError=\"Continue\">" + methods + "</Batch></updates>");
        Vector<Element> results = new Vector<>();
        collect(result, "Result", results);
        for (Element r : results) {
            String code = SoapClient.text(r, "ErrorCode");
            // A missing ErrorCode counts as success; any code other than all zeros throws, naming
            // the code.
            if (code != null && !code.trim().equals("0x00000000")) {
                String text = SoapClient.text(r, "ErrorText");
                throw new InfoException("SharePointException", (text == null ? "The update failed." : text.trim()) + " (" + code.trim() + ")");
            }
        }
        return results;
    }

    /** A Field element of an UpdateListItems method, with its value escaped. */
    protected static String field(String name, String value) {
        // A null value gives an empty Field element, not a missing one.
        return "<Field Name=\"" + PlatformUtil.escapeXml(name) + "\">" + PlatformUtil.escapeXml(value == null ? "" : value) + "</Field>";
    }

    /** Writes the row element of a list item (ows_ attributes) without the ows_ prefix. */
    protected void itemRow(Element row) throws InfoException {
        for (int i = 0; i < row.getAttributes().getLength(); i++) {
            Node a = row.getAttributes().item(i);
            String n = a.getNodeName();
            if (n.startsWith("ows_")) {
                // The "ows_" prefix is four characters, so ows_Title becomes Title. No row is
                // added here; the caller adds it.
                context.setValue(n.substring(4), ListItems.decodeValue(a.getNodeValue()));
            }
        }
    }

    /** The first item of the list whose field has that value, with all its fields, or null. */
    protected Element findItem(String list, String field, String type, String value) {
        return findItem(list, field, type, value, "");
    }

    /** The first item of the list whose field has that value, with the fields named (FieldRef elements), or null. */
    protected Element findItem(String list, String field, String type, String value, String fieldRefs) {
        String query = "<Query><Where><Eq><FieldRef Name=\"" + PlatformUtil.escapeXml(field) + "\"/><Value Type=\"" + type + "\">"
            + PlatformUtil.escapeXml(value) + "</Value></Eq></Where></Query>";
        Element result = client.call("Lists", "GetListItems", SoapClient.param("listName", list) + "<query>" + query + "</query>"
            + "<viewFields><ViewFields>" + fieldRefs + "</ViewFields></viewFields><queryOptions><QueryOptions><ViewAttributes Scope=\"RecursiveAll\"/></QueryOptions></queryOptions>");
        Element data = SoapClient.find(result, "data");
        Vector<Element> rows = data == null ? new Vector<>() : SoapClient.children(data, "row");
        return rows.isEmpty() ? null : rows.firstElement();
    }

    /** The path of a file of a library: a URL or a server-relative path stays, a name goes in the library's folder. */
    protected static String filePath(String library, String file) {
        // With "Shared Documents" and "a.txt" the result is "Shared Documents/a.txt"; an empty
        // library leaves the name as it is.
        if (file.startsWith("http://") || file.startsWith("https://") || file.startsWith("/") || PlatformUtil.isEmpty(library)) {
            return file;
        }
        return library + "/" + file;
    }

    /** The last segment of a path or URL. */
    protected static String fileName(String path) {
        // One trailing slash is dropped, so "/sites/a/Docs/" gives "Docs"; a path without a slash
        // is returned whole.
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * The bytes to send: the FileContent input (base64), the stream a caller left in the
     * FileUploadStream attribute, or the local file the named input gives.
     */
    protected byte[] content(String fileInput) throws InfoException {
        try {
            String encoded = input("FileContent");
            if (encoded != null) {
                // The MIME decoder accepts base64 split across lines.
                return Base64.getMimeDecoder().decode(encoded);
            }
            Object stream = context.getAttribute("FileUploadStream");
            if (stream instanceof InputStream) {
                // The stream is read to the end and closed here, so it can be used only once.
                try (InputStream in = (InputStream) stream) {
                    return in.readAllBytes();
                }
            }
            return Files.readAllBytes(Paths.get(required(fileInput)));
        } catch (InfoException e) {
            // Passed on unchanged so the required-input error is not wrapped as a read failure.
            throw e;
        } catch (Exception e) {
            throw new InfoException("SharePointException", "The file can't be read: " + ErrorFactory.describe(e), e);
        }
    }

    /** Writes the bytes to the local file the input names, or as base64 to the FileData column when there is none. */
    protected void save(byte[] data, String... fileInputs) throws InfoException {
        String file = input(fileInputs);
        if (file == null) {
            // No row is added; the caller adds it with its other columns.
            context.setValue("FileData", Base64.getEncoder().encodeToString(data));
            return;
        }
        try {
            Files.write(Paths.get(file), data);
        } catch (Exception e) {
            throw new InfoException("SharePointException", "The file " + file + " can't be written: " + ErrorFactory.describe(e), e);
        }
    }

    /** The absolute URL of a file of a library. */
    protected String fileUrl(String library, String file) throws InfoException {
        try {
            return client.resolveUrl(filePath(library, file));
        } catch (Exception e) {
            throw new InfoException("SharePointException", "Invalid file URL " + file + ": " + ErrorFactory.describe(e), e);
        }
    }

    /**
     * Looks up the document of that name in the list and writes what a caller asks for with
     * ReturnID: ID, FileRef, _dlc_DocId, _dlc_DocIdUrl, vti_author and vti_etag.
     */
    protected void documentFields(String list, String name) throws InfoException {
        Element item = findItem(list, "FileLeafRef", "File", name);
        if (item == null) {
            // When no document matches, no columns are written.
            return;
        }
        context.setValue("ID", item.getAttribute("ows_ID"));
        context.setValue("FileRef", ListItems.decodeValue(item.getAttribute("ows_FileRef")));
        context.setValue("_dlc_DocId", item.getAttribute("ows__dlc_DocId"));
        context.setValue("_dlc_DocIdUrl", item.getAttribute("ows__dlc_DocIdUrl"));
        context.setValue("vti_author", ListItems.decodeValue(item.getAttribute("ows_Author")));
        // The regex drops everything up to the last ";#" and the braces, so an ows_UniqueId of
        // "12;#{A1B2}" with ows_owshiddenversion 3 gives "{A1B2},3" in quotes; without a hidden
        // version the column is null.
        context.setValue("vti_etag", item.hasAttribute("ows_owshiddenversion") ? "\"{" + item.getAttribute("ows_UniqueId").replaceAll(".*;#|[{}]", "")
            + "}," + item.getAttribute("ows_owshiddenversion") + "\"" : null);
    }
}
