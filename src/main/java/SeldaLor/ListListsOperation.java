package SeldaLor;

import org.w3c.dom.Element;

/**
 * spsListLists: the lists of the site (Lists.GetListCollection) with their template as a name
 * (BaseTemplate); the mask input keeps the titles that match it ('*' and '?'), the listtype input
 * the lists of that template.
 */
public class ListListsOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        String mask = input("mask");
        String type = input("listtype");
        Element result = call("Lists", "GetListCollection");
        for (Element l : SoapClient.children(SoapClient.find(result, "Lists"), "List")) {
            String template = SharePointSettings.getListTemplateName(l.getAttribute("ServerTemplate"));
            // A list is kept only if it passes both filters. listtype matches the template name
            // ignoring case, or the raw ServerTemplate exactly.
            if ((mask != null && !ParamSet.matches(l.getAttribute("Title"), mask, false))
                || (type != null && !type.equalsIgnoreCase(template) && !type.equals(l.getAttribute("ServerTemplate")))) {
                continue;
            }
            // This is set before row(l) is called.
            context.setValue("BaseTemplate", template);
            row(l);
        }
    }
}
