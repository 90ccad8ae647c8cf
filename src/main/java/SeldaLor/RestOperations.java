package SeldaLor;

import java.util.Map;
import java.util.TreeMap;

/**
 * The REST scripts' stored procedures other than the OAuth ones: each sets operationname and calls
 * sharepointrestadoExecuteOperation, whose job (AuthOperation) hands them here. AddAttachment posts
 * the file with AttachmentUploader, GetCurrentUser reads _api/web/currentuser with RequestExecutor,
 * and the document and attachment operations run the SOAP operation of the same job
 * (SharePointOperations.createOperation) on the same site, with the scripts' inputs renamed to the
 * operation's. The operation's Result is the scripts' Status (the downloads keep Result).
 */
public class RestOperations {
    /** The REST operation names that a SOAP operation runs. */
    private static final Map<String, String> SOAP = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (String n : new String[] {"CheckInDocument", "CheckOutDocument", "DiscardCheckOutDocument", "DeleteDocument", "UploadDocument",
            "CopyDocument", "DownloadDocument", "DownloadAttachment", "DeleteAttachment"}) {
            // CheckInDocument runs spsCheckInDocument; CreateFolder alone maps to another name.
            SOAP.put(n, "sps" + n);
        }
        SOAP.put("CreateFolder", "spsAddFolder");
    }

    /** Runs the operation the operationname input names and writes its rows; false when it is not one of these. */
    public static boolean run(Context context) throws InfoException {
        String name = context.getValue("operationname");
        // Lower-cased for the equality tests below (the map ignores case anyway); a null name
        // gives "" and returns false.
        String n = name == null ? "" : name.toLowerCase();
        if (!SOAP.containsKey(n) && !n.equals("addattachment") && !n.equals("getcurrentuser")) {
            return false;
        }
        ParamSet in = new ParamSet("_input");
        // The renamed inputs go into a set of their own, passed to the job it runs.
        in.load(context.getInputs());
        String site = PlatformUtil.orDefault(context.getUri().get("url"), "").replaceAll("/+$", "");
        String sitePath = site.replaceFirst("^https?://[^/]*", "");
        Cursor job;
        if (n.equals("addattachment")) {
            // The Url input, when given, wins over the site.
            in.set("Url", PlatformUtil.orDefault(in.get("Url"), site));
            job = new AttachmentUploader();
        } else if (n.equals("getcurrentuser")) {
            in.set("url", "/_api/web/currentuser");
            // Each row comes from the properties element of the returned entry.
            in.set("repeatElementXPath", "/entry/content/properties");
            job = new RequestExecutor();
        } else {
            // the SOAP client signs in with the connection's OAuth token as the REST requests do
            if (PlatformUtil.isEmpty(in.get("accesstoken")) && !PlatformUtil.isEmpty(context.getValue("OAuthAccessToken"))) {
                in.set("accesstoken", context.getValue("OAuthAccessToken"));
            }
            if (n.equals("copydocument")) {
                String from = relative(need(in, "SourceFileRelativeUrl"), sitePath);
                String to = relative(need(in, "DestFileRelativeUrl"), sitePath);
                // The split is at the last '/': "Docs/f/a.txt" gives library "Docs/f"; a path with
                // no '/' gives library "".
                in.set("library", from.substring(0, Math.max(0, from.lastIndexOf('/'))));
                in.set("DocumentName", SoapOperation.fileName(from));
                in.set("NewLibrary", to.substring(0, Math.max(0, to.lastIndexOf('/'))));
                in.set("NewDocumentName", SoapOperation.fileName(to));
            } else if (n.equals("deleteattachment")) {
                // the SOAP call takes the attachment's URL: the one of that name among the item's
                String file = need(in, "FileName");
                in.set("list", need(in, "ListTitle"));
                need(in, "ItemId");
                // Names match ignoring case; if several match, the last one's URL wins.
                for (RequestParams a : context.execute(soap("spsListAttachments"), new UserAuth(in))) {
                    if (file.equalsIgnoreCase(a.getParams().getValue("Name"))) {
                        in.set("URL", a.getParams().getValue("URL"));
                    }
                }
                if (in.get("URL") == null) {
                    throw new InfoException("SharePointException", "The item " + in.get("ItemId") + " of " + in.get("list") + " has no attachment " + file + ".");
                }
            } else if (!n.startsWith("download")) {
                // a folder of a library (server- or site-relative) and a file or folder name in it
                String library = relative(need(in, "RelativeURL"), sitePath);
                // The name input differs by operation: FolderName, FileName or DocumentName.
                String file = need(in, n.equals("createfolder") ? "FolderName" : n.equals("uploaddocument") ? "FileName" : "DocumentName");
                in.set("library", library);
                // The list is the first segment: "Shared Documents/f" gives "Shared Documents".
                in.set("list", library.split("/")[0]);
                in.set("Name", file);
                in.set("RemoteFile", file);
                // A server-relative path, e.g. "/sites/a/Docs/f/x.txt".
                in.set("Path", sitePath + "/" + library + "/" + file);
                if (n.equals("uploaddocument")) {
                    in.set("File", need(in, "InputFilePath"));
                    in.set("ReturnID", "true");
                }
            }
            job = soap(SOAP.get(n));
        }
        for (RequestParams row : context.execute(job, new UserAuth(in))) {
            ParamSet values = row.getParams();
            for (String v : values.names()) {
                // Result becomes Status except for downloads, which keep Result.
                context.setValue(v.equalsIgnoreCase("Result") && !n.startsWith("download") ? "Status" : v, values.getValue(v));
            }
            // One output row for each row of the job.
            context.addRow();
        }
        return true;
    }

    private static Cursor soap(String operation) throws InfoException {
        try {
            return SharePointOperations.createOperation(operation);
        } catch (ConnectorException e) {
            // A failure to make the operation surfaces with the key rsb:call.
            throw new InfoException("rsb:call", e.getMessage(), e);
        }
    }

    private static String need(ParamSet in, String name) throws InfoException {
        String v = in.get(name);
        if (PlatformUtil.isEmpty(v)) {
            // An empty value counts as missing.
            throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] {name});
        }
        return v;
    }

    /** A path of the site without its slashes at either end: a server-relative path loses the site's own path. */
    private static String relative(String path, String sitePath) {
        // "/sites/a/Docs/f/" with site "/sites/a" gives "Docs/f". "Docs/f" stays as it is, and
        // "/sites/ab/x" is not cut because a '/' must follow the site path. The comparison ignores
        // case.
        String p = path.replaceAll("^/+|/+$", "");
        String s = sitePath.replaceAll("^/+", "");
        if (!s.isEmpty() && (p.equalsIgnoreCase(s) || p.toLowerCase().startsWith(s.toLowerCase() + "/"))) {
            p = p.substring(s.length()).replaceAll("^/+", "");
        }
        return p;
    }
}
