/*
 * A formatter that parses the attribute value as XML, selects nodes with the XPath in the first
 * parameter, and joins the value of each selected node's first child with the second parameter or
 * a comma. An empty attribute value or no parameters skip parsing, and the empty collection is
 * still handed to the join. A parse or XPath error becomes an InvalidRequestException that names
 * the XPath.
 */
package SeldaLor;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathFlattener extends BaseFunction implements Function
{
    @Override
    public String getDescription() {
        String ret = "<rsb:info title='[rss:attr | " + PlatformUtils.getFormatterName(this) + "(xpath[, separator])]' desc='Uses the XPath to flatten an XML string. A comma is used to separate the outputs by default, but this can be changed by specifying the second parameter.'>"
                + "<input name='xpath' desc='The XPath used to select the nodes. The value of the nodes selected is output in a token-separated list.' required='true'/>"
                + "<input name='separator' desc='The optional token used to separate the items in the flattened response. Default is a comma (,).' default=','/>"
                + "<output desc='The values of the selected nodes, separated by the separator.'/>"
                + "</rsb:info>";
        return (ret);
    }

    @Override
    public String format(String val, String[] args) throws ConnectorException {
        // Collects one string per selected node, in the order of the returned node list.
        Vector outputNodes = new Vector();
        String separator = ",";
        if (!PlatformUtils.isNullOrEmpty(val)) {
            // Without an XPath parameter nothing is parsed and the empty collection goes to the
            // join.
            if (args.length > 0) {
                if (args.length > 1) {
                    separator = args[1];
                }
                try {
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    //prevent xxe attacks
                    try {
                        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException e) {}
                    try {
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    } catch (ParserConfigurationException e) {}
                    try {
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {}
                    try {
                        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    } catch (ParserConfigurationException e) {}
                    documentBuilderFactory.setXIncludeAware(false);
                    documentBuilderFactory.setExpandEntityReferences(false);
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    // The attribute text is read through a StringReader, so no file or URL is
                    // opened to get the document.
                    Document document = documentBuilder.parse(new InputSource(new StringReader(val)));
                    XPathFactory xpathFactory = XPathFactory.newInstance();
                    XPath xpathParser = xpathFactory.newXPath();
                    xpathParser.compile(args[0]).evaluate(document);
                    // The XPath is compiled again here and evaluated as a node set; a text node or
                    // attribute selected this way has no first child.
                    NodeList nl = (NodeList) xpathParser.compile(args[0]).evaluate(document, XPathConstants.NODESET);
                    for (int i = 0; i < nl.getLength(); ++i) {
                        // Only the first child's value is taken: for <a>x<b/>y</a> that is "x",
                        // and the text after the nested element is left out.
                        outputNodes.add(nl.item(i).getFirstChild().getNodeValue());
                    }
                } catch (Exception e) {
                    throw new InvalidRequestException(PlatformUtils.getErrorMessage(e) + " For xpath = " + args[0]);
                }
            }
        }

        Vector list = new Vector();
        // The node values are passed to joinValues as the single element of an outer list, with
        // the chosen separator.
        list.add(outputNodes);
        String str = PlatformUtils.joinValues(list, separator, false);
        return str;
    }
}
