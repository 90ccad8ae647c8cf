package SeldaLor;

import org.w3c.dom.Element;

/** The Webs client: execute reads the subsites of the site (Webs.GetWebCollection) and reports each to the listener. */
public class SharePointConnection extends SoapClient {
    private final ExportListener listener;

    public SharePointConnection(ExportListener listener) {
        this.listener = listener;
        // Without a listener there is no certificate check; with one, its processBlob does the
        // check.
        certificateCheck = listener == null ? null : listener::processBlob;
    }

    public void execute() {
        Element webs = find(call("Webs", "GetWebCollection", ""), "Webs");
        // A response without a Webs element reports nothing.
        for (Element w : webs == null ? new java.util.Vector<Element>() : children(webs, "Web")) {
            listener.writeLink(w.getAttribute("Title"), w.getAttribute("Url"));
        }
    }
}
