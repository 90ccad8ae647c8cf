package SeldaLor;

import org.w3c.dom.Element;

/**
 * The sharepointadoGetValidTerms operation (the GetValidTerms table): the terms of the term set
 * behind a managed metadata column (inputs List and ColumnName; LocaleId, 1033 by default). The
 * column's field (Lists.GetList) names its term store (SspId) and term set (TermSetId) among the
 * properties of its Customization; TaxonomyClientService.GetTermSets answers with the set as an
 * XML string, one T element per term: a9 its id, a21 deprecated, a61 whether it has child terms,
 * a69 the sort order of its children; TL its labels (a32 the label, a31 the default one); TD its
 * description (a11); TM the term set it belongs to (a24 its id, a12 its name, a17 open for
 * tagging, a40 the term's path of labels, a45 of ids), and TS
 * the set itself (a16 open, a68 its contact, a67 its internal id).
 */
public class GetValidTermsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String list = required("List");
        String column = required("ColumnName");
        Element field = null;
        // When several fields match by Name or DisplayName, ignoring case, the last one wins.
        for (Element f : SoapClient.descendants(call("Lists", "GetList", "listName", list), "Field")) {
            if (column.equalsIgnoreCase(f.getAttribute("Name")) || column.equalsIgnoreCase(f.getAttribute("DisplayName"))) {
                field = f;
            }
        }
        if (field == null) {
            throw ErrorBuilder.create("SharePointException", "The list {0} has no column {1}.", new Object[] {list, column});
        }
        String ssp = null;
        String set = null;
        for (Element p : SoapClient.descendants(field, "Property")) {
            // A later Property of the same name overrides an earlier one.
            ssp = "SspId".equalsIgnoreCase(SoapClient.text(p, "Name")) ? SoapClient.text(p, "Value") : ssp;
            set = "TermSetId".equalsIgnoreCase(SoapClient.text(p, "Name")) ? SoapClient.text(p, "Value") : set;
        }
        // Only TermSetId decides; a column without one is not treated as managed metadata.
        if (set == null) {
            throw ErrorBuilder.create("SharePointException", "The column {0} is not a managed metadata column.", new Object[] {column});
        }
        // LocaleId defaults to 1033 when not given; each id list carries just the one id.
        Element result = call("TaxonomyClientService", "GetTermSets", "sharedServiceIds", "<sspIds><sspId>" + ssp + "</sspId></sspIds>",
            "termSetIds", "<termSetIds><termSetId>" + set + "</termSetId></termSetIds>", "lcid", PlatformUtil.orDefault(input("LocaleId"), "1033"),
            "clientTimeStamps", "<timeStamps><timeStamp>0</timeStamp></timeStamps>", "clientVersions", "<versions><version>0</version></versions>");
        Element container;
        try {
            // The response element's text is itself an XML document, parsed here into its own
            // tree.
            container = SoapClient.parse(result.getTextContent());
        } catch (Exception e) {
            throw new InfoException("SharePointException", "The term sets could not be read: " + ErrorFactory.describe(e), e);
        }
        // One row per T element, in document order.
        for (Element t : SoapClient.descendants(container, "T")) {
            Element tm = SoapClient.find(t, "TM");
            Element ts = null;
            for (Element s : SoapClient.descendants(container, "TS")) {
                // The TS whose a9 equals the term's TM a24, ignoring case, is its term set;
                // without a TM none matches and ts stays null.
                ts = tm != null && s.getAttribute("a9").equalsIgnoreCase(tm.getAttribute("a24")) ? s : ts;
            }
            // The first TL is the fallback; a TL with a31 true replaces it, the last such one
            // winning.
            Element label = SoapClient.find(t, "TL");
            for (Element l : SoapClient.descendants(t, "TL")) {
                label = "true".equalsIgnoreCase(l.getAttribute("a31")) ? l : label;
            }
            // A column whose element or attribute is missing is left unset for this row.
            value("ID", t, "a9");
            value("Deprecated", t, "a21");
            value("HasChildTerms", t, "a61");
            value("ChildTerms", t, "a69");
            value("TermLabelValue", label, "a32");
            value("IsDefaultLabel", label, "a31");
            value("Description", SoapClient.find(t, "TD"), "a11");
            value("BelongsTo", tm, "a24");
            value("NameInRequestedLang", tm, "a12");
            value("IsTaggingAvailable", tm, "a17");
            value("TermPath", tm, "a40");
            value("TermpathoftermwithIds", tm, "a45");
            value("IsOpen", ts, "a16");
            value("TermSetContact", ts, "a68");
            value("InternalId", ts, "a67");
            context.addRow();
        }
    }

    private void value(String column, Element e, String attribute) {
        // Missing elements and attributes are skipped rather than set to an empty value.
        if (e != null && e.hasAttribute(attribute)) {
            context.setValue(column, e.getAttribute(attribute));
        }
    }
}
