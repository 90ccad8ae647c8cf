/*
 * Writes the WSDL as one string, built top-down in a StringBuilder: schema types, request and
 * response messages, a port type, a document/literal SOAP binding and a service port. The
 * operation name drives every generated name (op, opResponse, opRequest, opPortType, opBinding,
 * opService, opPort) and the namespace urn:op. The parts find each other only through these
 * matching names. element writes the two schema elements from the info's input and output
 * attributes, mapping their types through xsType. esc XML-escapes every inserted value.
 */
package SeldaLor;

import java.util.Vector;

/**
 * Writes the WSDL 1.1 description of one operation (SOAP 1.1, document/literal): a request
 * element with the operation's inputs and a response element with its outputs, all strings but
 * for the types the info names. The service address is the request's _baseurl, or the program's
 * base URL.
 */
public class WsdlBuilder {
    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    public String build(OperationInfo info, ParamSet params) {
        // Falls back to "operation" so names are never built from nothing; the namespace then
        // becomes urn:operation.
        String op = PlatformUtil.orDefault(info.getOperation(), "operation");
        String tns = "urn:" + op;
        String address = params == null ? null : params.getValue("_baseurl");
        // Without a _baseurl value, or without params at all, the address comes from the program's
        // base URL.
        address = PlatformUtil.orDefault(address, PlatformUtil.getBaseUrl());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"")
          .append(" xmlns:xs=\"").append(XS).append("\" xmlns:tns=\"").append(esc(tns)).append("\" targetNamespace=\"").append(esc(tns)).append("\">\n");
        sb.append(" <documentation>").append(esc(info.getDescription())).append("</documentation>\n");
        sb.append(" <types><xs:schema targetNamespace=\"").append(esc(tns)).append("\" elementFormDefault=\"qualified\">\n");
        // Only the request element passes true, so minOccurs="1" appears only for required inputs;
        // every output element is optional.
        element(sb, op, info.getInputs(), true);
        element(sb, op + "Response", info.getOutputs(), false);
        sb.append(" </xs:schema></types>\n");
        sb.append(" <message name=\"").append(esc(op)).append("Request\"><part name=\"parameters\" element=\"tns:").append(esc(op)).append("\"/></message>\n");
        sb.append(" <message name=\"").append(esc(op)).append("Response\"><part name=\"parameters\" element=\"tns:").append(esc(op)).append("Response\"/></message>\n");
        sb.append(" <portType name=\"").append(esc(op)).append("PortType\"><operation name=\"").append(esc(op)).append("\">")
          .append("<input message=\"tns:").append(esc(op)).append("Request\"/><output message=\"tns:").append(esc(op)).append("Response\"/></operation></portType>\n");
        // The soapAction is the namespace, a slash and the operation; for example, op getItems
        // gives urn:getItems/getItems.
        sb.append(" <binding name=\"").append(esc(op)).append("Binding\" type=\"tns:").append(esc(op)).append("PortType\">")
          .append("<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>")
          .append("<operation name=\"").append(esc(op)).append("\"><soap:operation soapAction=\"").append(esc(tns + "/" + op)).append("\"/>")
          .append("<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>\n");
        sb.append(" <service name=\"").append(esc(op)).append("Service\"><port name=\"").append(esc(op)).append("Port\" binding=\"tns:")
          .append(esc(op)).append("Binding\"><soap:address location=\"").append(esc(address)).append("\"/></port></service>\n");
        return sb.append("</definitions>\n").toString();
    }

    private static void element(StringBuilder sb, String name, Vector attrs, boolean input) {
        sb.append("  <xs:element name=\"").append(esc(name)).append("\"><xs:complexType><xs:sequence>\n");
        for (Object o : attrs) {
            InfoAttribute a = (InfoAttribute) o;
            // Attributes without a name, and the "*" wildcard, get no schema element.
            if (a.name == null || a.name.equals("*")) {
                continue;
            }
            // Colons and hashes are swapped for underscores in the element name, and a trailing #
            // marks a repeated value; for example, "tags#" is written as element tags_ with
            // maxOccurs unbounded.
            sb.append("   <xs:element name=\"").append(esc(a.name.replace(':', '_').replace('#', '_'))).append("\" type=\"xs:")
              .append(xsType(a.dataType)).append("\" minOccurs=\"").append(input && a.required ? "1" : "0").append("\"")
              .append(a.name.endsWith("#") ? " maxOccurs=\"unbounded\"" : "").append("/>\n");
        }
        sb.append("  </xs:sequence></xs:complexType></xs:element>\n");
    }

    private static String xsType(String type) {
        // Matching ignores case, and null becomes the empty string, which like any unknown type
        // falls to xs:string; for example, "DateTime" becomes dateTime.
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "int": case "integer": return "int";
            case "long": return "long";
            // For these, the lowercased name already equals the XML Schema type name.
            case "double": case "float": case "decimal": return t;
            case "bool": case "boolean": return "boolean";
            case "date": return "date";
            case "datetime": return "dateTime";
            case "time": return "time";
            default: return "string";
        }
    }

    private static String esc(String s) {
        // Null is written as empty text, so a missing description or address gives an empty value.
        return PlatformUtil.escapeXml(s == null ? "" : s);
    }
}
