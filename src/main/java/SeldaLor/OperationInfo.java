/*
 * Holds the description of one operation and uses it both to check request values and to describe
 * the operation in several formats. The description covers the title, description and methods,
 * ordered lists of input, output and data attributes, and namespace declarations. It arrives
 * either from a flattened ParamSet through the second constructor and parseSection, or from
 * definition text, where InfoReader calls onElement once per element. buildRequest and applyParams
 * each run checkInputs against these lists and return a new ParamSet of accepted values. respond
 * picks an output format from the session, and when data attributes exist several renderers use
 * them in place of inputs and outputs.
 */
package SeldaLor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own ParseHandler: loadFromStrings and loadFromFile pass this object to InfoReader,
 * and onElement reads the reader's current node to fill the lists and fields below.
 */
public class OperationInfo implements ParseHandler {

    /**
     * Values for type, set through setType and compared in respond: 0 allows every record kind, 1
     * adds input records, 2 adds output records and 3 adds namespace records. Data records are
     * emitted whatever the type, and MODE_DEFAULT has the same value as MODE_INPUT.
     */
    public static int MODE_ALL = 0;
    public static int MODE_INPUT = 1;
    public static int MODE_DEFAULT = 1;
    public static int MODE_NAMESPACE = 3;
    public static int MODE_OUTPUT = 2;

    /**
     * Sentences that respond joins, each followed by a space, to replace the description in its
     * records when showGuide is set.
     */
    private static String[] USAGE_NOTES = {"This service does not define any meta-information (see the keyword rsb:info in SampleScript guide)."
            , "Please encourage the administrator of this service to describe the API of this service."
            , "Simple meta-information not only clarifies the usage but also facilitates calling the service using software tools."};

    /**
     * Qualifies the context name passed to each constructor into errorKey, the key under which
     * most errors in this class are raised.
     */
    static final PrefixedName PREFIXES = new PrefixedName("info_check", "rsb:info_check", "api:info_check", "arc:info_check");

    /**
     * Set once by each constructor; toXml also uses it to qualify the name of the root element it
     * writes.
     */
    private String errorKey = null;

    /**
     * Passed to StringUtil.matchesFilter by respond for data, input and output records; summary
     * and namespace records ignore it.
     */
    String nameFilter = "*";
    /**
     * InfoAttribute entries in declaration order. Both constructors create these empty, and the
     * load methods replace inputs, outputs and attributes with new vectors, so a reference taken
     * earlier through a getter no longer sees later changes.
     */
    Vector inputs = null;
    Vector outputs = null;
    public Vector attributes = null;
    /**
     * Parallel lists: the prefix at index i belongs to the URI at the same index. onElement
     * appends to both together, and respond, applyParams, writeInfoParams and the XML writers read
     * them by that shared index.
     */
    Vector namespacePrefixes = null;
    Vector namespaceUris = null;

    /**
     * Empty until set. getDisplayName prefers it only for one fixed operation name, while
     * buildRequest and applyParams use it as rss:title whenever it is non-empty.
     */
    public String title = "";
    String link = "";
    String operation = "";
    String keywords = "";

    /**
     * Set by applyParams to the first declared namespace prefix; it stays empty when no namespace
     * is declared or applyParams has not run.
     */
    String defaultPrefix = "";

    public String description = "";
    String style = "";
    /**
     * treatAs and url start as null rather than empty; respond passes them on as they are, and
     * applyParams sets rss:treatas only when treatAs is non-null.
     */
    String treatAs = null;
    String url = null;
    String methods = "";
    String properties = "";
    /**
     * Starts at 0, the value of MODE_ALL, so respond emits every record kind unless setType
     * changes it.
     */
    int type = 0;
    /**
     * Read from the strict item of the info element; only toXml reads it back, writing it when
     * true.
     */
    boolean strict = false;
    int validateMode = -1;  // inherit operation setting

    /**
     * The setting used by shouldValidate whenever a validateMode is -1.
     */
    boolean validateInput = false;
    /**
     * Map of lowercased option names to values parsed from the compileoptions item, or null when
     * that item is absent or empty; read through getCompileOption.
     */
    private HashMap<String, String> compileOptions;

    public String connection = "";
    public String restrictUser = "";
    public String restrictRole = "";
    /**
     * Items of kind 'other' on the info element, keyed by lowercased item name. respond emits them
     * as other:key in the summary record and toXml writes them back as other:key attributes.
     */
    public Hashtable otherInfo = new Hashtable();
    /**
     * When true, respond replaces the description in its records with the joined USAGE_NOTES.
     */
    public boolean showGuide = false;

    /**
     * Reader created by each load call; onElement reads its root node, so the callbacks rely on
     * this field having been set by the load method that started the parse.
     */
    private InfoReader parser = null;
    /**
     * Maps a normalized method name to the parse node registered for it; null until
     * registerParseTree first adds an entry.
     */
    private HashMap<String, ParseNode> parsedTrees = null;

    /**
     * Creates an empty description for the named operation; attributes, namespaces and settings
     * are added later by loadFromStrings or loadFromFile.
     */
    public OperationInfo(String contextName, String operation) {
        this.errorKey = PREFIXES.qualify(contextName);
        this.inputs = new Vector();
        this.outputs = new Vector();
        this.attributes = new Vector();
        this.namespacePrefixes = new Vector();
        this.namespaceUris = new Vector();
        this.operation = operation;
    }

    public OperationInfo(String contextName, ParamSet p) throws InfoException {
        this.errorKey = PREFIXES.qualify(contextName);
        this.inputs = new Vector();
        this.outputs = new Vector();
        this.attributes = new Vector();
        this.namespacePrefixes = new Vector();
        this.namespaceUris = new Vector();

        this.operation = p.getString("info:operation", false);
        this.title = p.getString("info:operation@title", false);
        this.description = p.getString("info:operation@description", false);
        this.methods = p.getString("info:operation@methods", false);

        if (operation == null)
            throw new InfoException("info", "Info was not found in the item specified.");

        if (title == null)
            title = "";
        if (description == null)
            description = "";
        if (methods == null)
            methods = "";

        // Sections are read in this fixed order, and each keeps the order of its own lists, so
        // attribute positions match those of the writer.
        parseSection(p, "input");
        parseSection(p, "output");
        parseSection(p, "attr");
    }

    public void setValidateInput(boolean value) {
        this.validateInput = value;
    }

    /**
     * Resolves a validate setting: 1 means validate, 0 means do not, and -1 falls back to
     * validateInput. Example: with validateInput true, shouldValidate(-1) turns -1 into 1 and
     * returns true, while shouldValidate(0) returns false whatever validateInput holds.
     */
    private boolean shouldValidate(int operationMode) {
        if (operationMode == -1)
            operationMode = this.validateInput ? 1 : 0;

        return operationMode == 1;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Returns the title only when it is non-empty and the operation equals one fixed literal name;
     * in every other case the operation name comes back even when a title is set. Messages,
     * headers, sheet names and the _opname entry all use this name.
     */
    private String getDisplayName() {
        if (!StringUtil.isEmpty(title) && operation.equals("RSBOperation")) {
            return title;
        }
        return operation;
    }

    private void parseSection(ParamSet p, String section) throws InfoException {
        Vector names = null;
        Vector descriptions = null;
        Vector defaults = null;
        Vector nullDefaults = null;
        Vector sources = null;
        Vector styles = null;
        Vector groups = null;
        Vector types = null;
        Vector others = null;
        Vector aliases = null;
        Vector isRequired = null;
        Vector values = null;

        Vector attrs = null;
        String sname = "info:input";

        if (section.equals("input")) {
            sname = "info:input";
            attrs = inputs;
        } else if (section.equals("output")) {
            sname = "info:output";
            attrs = outputs;
        } else if (section.equals("attr")) {
            sname = "info:attr";
            attrs = attributes;
        } else {
            throw new InfoException("internal_error", "Invalid Attr type specified in Info.");
        }

        // A list that is absent comes back as null here; every use below checks for null and for a
        // list shorter than the names, so a missing entry leaves the InfoAttribute's own default
        // in place.
        names = p.getList(sname, false);
        descriptions = p.getList(sname + "@description", false);
        defaults = p.getList(sname + "@default", false);
        nullDefaults = p.getList(sname + "@nulldefault", false);
        values = p.getList(sname + "@value", false);
        sources = p.getList(sname + "@source", false);
        styles = p.getList(sname + "@style", false);
        groups = p.getList(sname + "@group", false);
        types = p.getList(sname + "@datatype", false);
        others = p.getList(sname + "@other", false);
        aliases = p.getList(sname + "@alias", false);
        isRequired = p.getList(sname + "@required", false);
        // The names list drives the loop, so extra entries in the other lists are ignored; a section
        // that was not written has no names.
        for (int i = 0; names != null && i < names.size(); i++) {
            InfoAttribute a = new InfoAttribute();

            a.name = (String) names.elementAt(i);
            if (descriptions != null && descriptions.size() > i)
                a.description = (String) descriptions.elementAt(i);
            if (defaults != null && defaults.size() > i)
                a.defaultValue = (String) defaults.elementAt(i);
            // nulldefault is applied after default, so 'true' turns the default back into null;
            // this reverses the empty string writeInfoParams writes for a null default. Any other
            // text keeps the default just read.
            if (nullDefaults != null && nullDefaults.size() > i) {
                String value = (String) nullDefaults.elementAt(i);
                a.defaultValue = value.equals("true") ? null : a.defaultValue;
            }
            if (sources != null && sources.size() > i)
                a.source = (String) sources.elementAt(i);
            if (styles != null && styles.size() > i)
                a.style = (String) styles.elementAt(i);
            if (groups != null && groups.size() > i)
                a.group = (String) groups.elementAt(i);
            if (types != null && types.size() > i)
                a.dataType = (String) types.elementAt(i);
            if (others != null && others.size() > i)
                a.other = (String) others.elementAt(i);
            if (aliases != null && aliases.size() > i)
                a.alias = (String) aliases.elementAt(i);
            // Compared after lowercasing, so 'True' and 'TRUE' also mark the item required; any
            // other text leaves it optional.
            if (isRequired != null && isRequired.size() > i) {
                String required = (String) isRequired.elementAt(i);
                a.required = required.toLowerCase().equals("true");
            }

            // The allowed values arrive as one comma-separated string; each piece is trimmed in
            // place, so 'a, b ,c' becomes a, b and c.
            if (values != null && values.size() > i) {
                String value = (String) values.elementAt(i);
                a.values = StringUtil.splitList(value, ",");

                for (int j = 0; j < a.values.size(); j++) {
                    String s = (String) a.values.elementAt(j);
                    a.values.setElementAt(s.trim(), j);
                }
            }

            attrs.add(a);
        }
    }

    /**
     * Builds one two-cell spreadsheet row with both texts passed through StringUtil.escapeXml;
     * buildExcelXml calls it once for each parameter name and value.
     */
    private StringBuffer buildRow(String p1, String p2) {
        StringBuffer sb = new StringBuffer();

        sb.append("\n   <Row ss:AutoFitHeight='0'>");
        sb.append("\n    <Cell><Data ss:Type='String'>" + StringUtil.escapeXml(p1) + "</Data></Cell>");
        sb.append("\n    <Cell><Data ss:Type='String'>" + StringUtil.escapeXml(p2) + "</Data></Cell>");
        sb.append("\n   </Row>");

        return sb;
    }

    /**
     * Builds the plain-text usage page for the infocon format. With no data attributes, inputs are
     * split into required and optional sections followed by outputs; otherwise only data
     * attributes are listed. Each heading appears only when at least one entry falls under it, so
     * an operation with no inputs shows just its name, description and methods.
     */
    private String buildUsageText() {
        String infocon = "";

        // Flags that become 1 once an entry of each kind is seen; both kinds are gathered first so
        // each heading is written once, ahead of its entries, whatever order the inputs come in.
        int requiredExists = 0;
        int optionalExists = 0;
        String required = "";
        String optional = "";

        infocon += "\n\n Usage Info \n";
        infocon += "-------------\n\n";
        infocon += " " + label("Name") + getDisplayName() + "\n";
        infocon += " " + label("Description") + description + "\n";
        infocon += " " + label("Methods") + methods + "\n";

        if (attributes.size() == 0) {

            for (int i = 0; i < inputs.size(); i++) {
                InfoAttribute attr = (InfoAttribute) inputs.elementAt(i);

                if (!attr.required) {
                    optional += this.formatAttribute(attr);
                    optionalExists = 1;
                } else {
                    requiredExists = 1;
                    required += this.formatAttribute(attr);
                }
            }

            // Required Inputs
            if (requiredExists != 0) {
                infocon += "\n Required Input Attributes ";
                infocon += "\n---------------------------\n\n";
                infocon += required;
            }

            // Optional Inputs
            if (optionalExists != 0) {
                infocon += "\n Optional Input Attributes ";
                infocon += "\n---------------------------\n\n";
                infocon += optional;
            }

            // Output
            for (int i = 0; i < outputs.size(); i++) {
                // The heading is written together with the first output, so no heading appears
                // when there are no outputs; the data attribute loop below uses the same pattern.
                if (i == 0) {
                    infocon += "\n Output Attributes ";
                    infocon += "\n-------------------\n\n";
                }

                InfoAttribute attr = (InfoAttribute) outputs.elementAt(i);
                infocon += this.formatAttribute(attr);
            }
        } else {  // use attributes instead
            for (int i = 0; i < attributes.size(); i++) {
                if (i == 0) {
                    infocon += "\n Data Attributes ";
                    infocon += "\n-------------------\n\n";
                }

                InfoAttribute attr = (InfoAttribute) attributes.elementAt(i);
                infocon += this.formatAttribute(attr);
            }
        }
        return infocon;
    }

    /**
     * Builds a spreadsheet XML workbook holding a web query that posts the current parameters back
     * to the service and places the result in a named range below the parameter table. Names and
     * values are gathered first from the request parameters and then from qualifying inputs; their
     * shared count fixes the row numbers used in the range, the post string and the formula
     * references.
     */
    private String buildExcelXml(ParamSet params, String format) {
        Vector names = new Vector();
        Vector values = new Vector();

        // The result range spans one column per declared output, or 10 columns when no output is
        // declared.
        int rangeEnd = outputs.size();
        if (rangeEnd == 0)
            rangeEnd = 10;

        // format is '@html' or '@html-x' as chosen in respond, appended after '?' to the base URL
        // the query posts to.
        String urlString = StringUtil.getBaseUrl() + "?" + format;

        String postString = "";

        // nofirst stays 1 until the first pair is written, so '&amp;' separates pairs but never
        // comes before the first one.
        int nofirst = 1;
        Vector ps = params.listNames("*");

        for (int i = 0; i < ps.size(); i++) {
            String s = (String) ps.elementAt(i);

            // Names starting with '@' are skipped, so they reach neither the sheet rows nor the
            // post string.
            if (s.startsWith("@"))
                continue;

            Vector vs = params.getList(s, true);
            // Each value of a multi-valued parameter gets its own row, with the same name
            // repeated, and its own numbered entry in the post string.
            for (int j = 0; j < vs.size(); j++) {
                names.add(s);
                values.add((String) vs.elementAt(j));

                if (nofirst == 0)
                    postString += "&amp;";

                // Example: when the second row is named q, the post string gains
                // q=[&quot;q2&quot;,&quot;q&quot;], which pairs with the query parameter named q2
                // written further down.
                String escapedName = StringUtil.escapeXml(s);
                // The post string is embedded in XML, hence "&amp;" and "&quot;". Each value is
                // posted as ["nameN","name"], where N is the 1-based row index.
                postString += escapedName + "=[&quot;" + escapedName + names.size() + "&quot;,&quot;" + escapedName + "&quot;]";
                nofirst = 0;
            }
        }

        for (int i = 0; i < inputs.size(); i++) {

            InfoAttribute attr = (InfoAttribute) inputs.elementAt(i);
            AttributeDef adef = StringUtil.findAttribute(attr.name);

            // Inputs whose name is not a known attribute, or that are collections or special
            // names, cannot be shown as a single cell, so they are left out of the sheet.
            if (adef == null || adef.isCollection || adef.isSpecial)
                continue;

            // An input is added only if it is required or has a default, and only when a request
            // parameter of the same name has not already given it a row. A required input with no
            // default gets an empty cell.
            if ((!attr.required && attr.defaultValue == null) || names.contains(attr.name))
                continue;

            names.add(attr.name);
            values.add(attr.defaultValue == null ? "" : attr.defaultValue);

            if (nofirst == 0)
                postString += "&amp;";

            String escapedAttrName = StringUtil.escapeXml(attr.name);
            postString += escapedAttrName + "=[&quot;" + escapedAttrName + names.size() + "&quot;,&quot;" + escapedAttrName + "&quot;]";
            nofirst = 0;
        }

        // The header takes row 1 and parameters take rows 2 to names.size()+1, so the result range
        // starts three rows below the last parameter. Example: with 3 parameters, offset is 7 and
        // the range covers row 7 from column 1 to rangeEnd.
        int offset = names.size() + 4;

        StringBuffer sb = new StringBuffer();

        sb.append("\n<?xml version='1.0'?>");
        sb.append("\n<?mso-application progid='Excel.Sheet'?>");
        sb.append("\n<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'");
        sb.append("\n xmlns:o='urn:schemas-microsoft-com:office:office'");
        sb.append("\n xmlns:x='urn:schemas-microsoft-com:office:excel'");
        sb.append("\n xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'");
        sb.append("\n xmlns:html='http://www.w3.org/TR/REC-html40'>");
        sb.append("\n <DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>");
        sb.append("\n  <Author>Sample Excel Generator</Author>");
        sb.append("\n  <LastAuthor>Sample Excel Generator</LastAuthor>");
        sb.append("\n  <Created>" + StringUtil.currentDate() + "</Created>");
        sb.append("\n  <Company>Sample</Company>");
        sb.append("\n  <Version>12.00</Version>");
        sb.append("\n </DocumentProperties>");
        sb.append("\n <Styles>");
        sb.append("\n  <Style ss:ID='s82'>");
        sb.append("\n   <Borders>");
        sb.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
        sb.append("\n   </Borders>");
        sb.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Bold='1'/>");
        sb.append("\n  </Style>");
        sb.append("\n  <Style ss:ID='s83'>");
        sb.append("\n   <Borders>");
        sb.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
        sb.append("\n   </Borders>");
        sb.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Italic='1'/>");
        sb.append("\n  </Style>");
        sb.append("\n </Styles>");
        sb.append("\n");
        // The display name is used as the sheet name and again as the sheet reference in the named
        // range and in each parameter formula, so the three places always agree.
        sb.append("\n <Worksheet ss:Name='" + getDisplayName() + "'>");
        sb.append("\n  <Names>");
        sb.append("\n   <NamedRange ss:Name='RSSBus_Result_Range' ss:RefersTo='=" + getDisplayName() + "!R" + offset + "C1:R" + offset + "C" + rangeEnd + "'/>");
        sb.append("\n  </Names>");
        sb.append("\n  <Table ss:ExpandedColumnCount='40' ss:ExpandedRowCount='80' x:FullColumns='1' x:FullRows='1' ss:DefaultRowHeight='15'>");

        for (int i = 0; i < names.size(); i++) {

            // The header row is written only before the first parameter row, so a request with no
            // parameters gives a table with no rows; the 25 empty cells carry the bordered style
            // along the rest of the header row.
            if (i == 0) {
                sb.append("\n   <Row ss:AutoFitHeight='0'>");
                sb.append("\n    <Cell ss:StyleID='s82'><Data ss:Type='String'>Input Parameters</Data></Cell>");
                sb.append("\n    <Cell ss:StyleID='s83'><Data ss:Type='String'>(Please enable data connections to retrieve data from the service.)</Data></Cell>");

                for (int j = 0; j < 25; j++) {
                    sb.append("\n    <Cell ss:StyleID='s83'/>");
                }

                sb.append("\n   </Row>");
            }

            sb.append(buildRow((String) names.elementAt(i), (String) values.elementAt(i)));
        }

        sb.append("\n  </Table>");
        sb.append("\n  <QueryTable xmlns='urn:schemas-microsoft-com:office:excel'>");
        sb.append("\n   <RefreshOnFileOpen/>");
        sb.append("\n   <Name>RSSBus_Result_Range</Name>");
        sb.append("\n   <AutoFormatFont/>");
        sb.append("\n   <AutoFormatPattern/>");
        sb.append("\n   <QuerySource>");
        sb.append("\n    <QueryType>Web</QueryType>");
        sb.append("\n    <EnableRedirections/>");
        sb.append("\n    <RefreshedInXl9/>");
        sb.append("\n    <URLString x:HRef='" + urlString + "'/>");
        sb.append("\n    <WebPostString>" + postString + "</WebPostString>");
        sb.append("\n    <HTMLTables>");
        sb.append("\n     <Number>1</Number>");
        sb.append("\n    </HTMLTables>");
        sb.append("\n    <VersionLastEdit>3</VersionLastEdit>");
        sb.append("\n    <VersionLastRefresh>3</VersionLastRefresh>");

        // One query parameter per row, named with the escaped parameter name plus its 1-based
        // index to match the post string, and bound to column 2 of row i+2, the value cell of that
        // row. Example: the first row, i=0, becomes a parameter ending in 1 that reads row 2,
        // column 2.
        for (int i = 0; i < names.size(); i++) {
            String value = (String) names.elementAt(i);

            sb.append("\n    <Parameter>");
            sb.append("\n     <Name>" + StringUtil.escapeXml(value) + (i + 1) + "</Name>");
            sb.append("\n     <SQLType>Character</SQLType>");
            sb.append("\n     <ParameterType>Formula</ParameterType>");
            sb.append("\n     <Formula>" + getDisplayName() + "!R" + (i + 2) + "C2</Formula>");
            sb.append("\n     <NonDefaultName/>");
            sb.append("\n     <RefreshOnChange/>");
            sb.append("\n    </Parameter>");
        }

        sb.append("\n   </QuerySource>");
        sb.append("\n  </QueryTable>");
        sb.append("\n </Worksheet>");
        sb.append("\n</Workbook>");

        return sb.toString();
    }

    private String buildPhonePage() throws InfoException {
        StringBuffer out = new StringBuffer();

        // This local title shadows the field; it falls back to the display name only when the
        // field is null, so an empty title stays empty.
        String title = this.title;
        if (title == null)
            title = getDisplayName();

        out.append(HtmlUtil.pageStart(title));
        out.append("<div data-role=\"page\">\n  <div data-role=\"header\">\n");
        out.append("    <h1>").append(title).append("</h1>\n");
        out.append("  </div>\n");  // end header

        out.append("  <p>").append(this.description).append("</p>\n");

        // write collapsible optional section collapsible
        StringBuffer requiredBuff = new StringBuffer();
        StringBuffer optionalBuff = new StringBuffer();

        for (int i = 0; i < inputs.size(); i++) {
            InfoAttribute attr = (InfoAttribute) inputs.elementAt(i);
            AttributeDef adef = StringUtil.findAttribute(attr.name);
            if (adef == null || adef.isCollection || adef.isSpecial)
                continue;

            // Field ids come from the position in inputs, so skipped inputs leave gaps such as id0
            // followed by id2.
            String s = HtmlUtil.renderField(attr.name, "id" + i, attr.style, attr.defaultValue, attr.description, attr.values);
            if (attr.required)
                requiredBuff.append(s);
            else
                optionalBuff.append(s);
        }

        String infoUrl = StringUtil.getBaseUrl() + "?@" + "phone";
        out.append("  <form action=\"").append(infoUrl).append("\" method=\"post\">\n");

        // output required fields if any
        if (requiredBuff.length() > 0) {
            out.append("    <h3>").append("Required Parameters").append("</h3>\n");
            out.append(requiredBuff);
        }

        // output collapsible section for other fields if any
        if (optionalBuff.length() > 0) {
            out.append("    <div data-role=\"collapsible\" data-collapsed=\"true\">\n");
            out.append("      <h3>").append("Optional Parameters").append("</h3>\n");
            out.append(optionalBuff);
            out.append("</div>\n");
        }

        // end the form
        out.append("    <div data-role=\"fieldcontain\">\n");
        out.append("      <button type=\"submit\" data-theme=\"a\">Submit</button>\n");
        out.append("    </div>\n");
        out.append("  </form>\n");

        out.append(HtmlUtil.pageEnd());
        return out.toString();
    }

    /**
     * Parses one or more definition texts into this object, with InfoReader calling onElement for
     * each element. An empty first definition ends the call before anything is reset; otherwise
     * inputs, outputs and data attributes start over, while namespaces, otherInfo and
     * operation-level settings keep earlier values and gain new ones. Later empty definitions are
     * skipped.
     */
    public void loadFromStrings(String... definitions) {
        if (definitions != null && definitions.length > 0 && StringUtil.isEmpty(definitions[0]))
            return;

        this.inputs = new Vector();
        this.outputs = new Vector();
        this.attributes = new Vector();

        // Parse failures are caught here and not reported, so the lists keep whatever onElement
        // added before the failure.
        try {
            parser = new InfoReader(this, this);
            parser.setStrict(true);

            for (int i = 0; i < definitions.length; i++) {
                if (!StringUtil.isEmpty(definitions[i]))
                    parser.parseString(definitions[i]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses a definition from a local path when such a file exists, and otherwise, or when
     * parsing the file throws, reads the same string as a URL. Like loadFromStrings it resets only
     * the three attribute lists, and an empty argument leaves everything unchanged.
     */
    public void loadFromFile(String defPathOrUrl) {
        if (StringUtil.isEmpty(defPathOrUrl))
            return;

        this.inputs = new Vector();
        this.outputs = new Vector();
        this.attributes = new Vector();

        try {
            parser = new InfoReader(this, this);
            parser.setStrict(true);
            boolean loaded = false;

            try {
                if (new File(defPathOrUrl).exists()) {
                    parser.parseFile(defPathOrUrl);
                    loaded = true;
                }
            } catch (Exception ex) {
                // we ignore the exception and parse the url
            }

            if (!loaded) {
                parser.parseUrl(defPathOrUrl);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Answers an info request. Each known session format produces one document as the session
     * content and returns at once; any other format, including null, falls through to emitting
     * records. That path writes the title, description and operation settings into the input
     * parameters, then emits summary, data, input, namespace and output records in that order as
     * type allows.
     */
    public void respond(RequestContext request) throws InfoException {
        if (request.session.format != null && request.session.format.equals("infocon")) {
            String content = this.buildUsageText();
            request.session.content = ResponseUtil.toContent(content);
            return;
        }

        if (request.session.format != null && request.session.format.equals("wsdl")) {
            WsdlBuilder builder = new WsdlBuilder();
            String wsdlText = builder.build(this, request.getParams());
            request.session.content = ResponseUtil.toContent(wsdlText);
            return;
        }

        // The XML content type header is set only when the _httpheaders set exists.
        if (request.session.format != null && request.session.format.equals("googlegadgetinfo")) {
            String content = this.buildGadgetXml();
            if (request.getNamedSet("_httpheaders") != null)
                request.getNamedSet("_httpheaders").setValue("Content-Type", "application/xml");
            request.session.content = ResponseUtil.toContent(content);
            return;
        }

        // The workbook's query posts back with '@html', or with '@html-x' when the ex_non_rss
        // option is set; the download is named after the display name with an .xml extension.
        if (request.session.format != null && request.session.format.equals("iqy")) {

            String format = "@html";

            if (StringUtil.isOptionSet("ex_non_rss", request.session))
                format = "@html-x";

            String content = buildExcelXml(request.getParams(), format);

            if (request.getNamedSet("_httpheaders") != null) {
                request.getNamedSet("_httpheaders").setValue("Content-Type", "application/vnd.ms-excel");
                request.getNamedSet("_httpheaders").setValue("Content-Disposition", "attachment; filename=" + getDisplayName() + ".xml");
            }

            request.session.content = ResponseUtil.toContent(content);
            return;
        }

        if (request.session.format != null && request.session.format.equals("infoxml")) {

            String content = toInfoXml();
            request.session.content = ResponseUtil.toContent(content);
            return;
        }

        if (request.session.format != null && request.session.format.equals("info-j")) {

            request.getNamedSet("_httpheaders").setValue("Content-Type", "application/json;charset=utf-8");
            String content = toJson();
            request.session.content = ResponseUtil.toContent(content);
            return;
        }


        if (request.session.format != null && request.session.format.equals("phoneinfo")) {
            String content = buildPhonePage();
            request.session.content = ResponseUtil.toContent(content);
            return;
        }

        // Record path: the title falls back to the display name when null or empty, and the
        // description to a generated sentence naming the operation.
        String descriptionXml = "";
        String reserved = "";
        String title;

        if (this.title == null || this.title.equals(""))
            title = getDisplayName();
        else
            title = this.title;

        if (this.description == null || this.description.equals(""))
            descriptionXml = "Usage information for the operation " + getDisplayName() + ".";
        else
            descriptionXml = this.description;

        // showGuide overrides any description, producing the notes joined with a space after each.
        if (showGuide) {
            descriptionXml = "";
            for (int i = 0; i < USAGE_NOTES.length; i++) {
                descriptionXml += USAGE_NOTES[i] + " ";
            }
        }

        ParamSet inputParams = request.getInputParams();
        inputParams.setValue("rss:title", title);
        inputParams.setValue("rss:description", descriptionXml);
        inputParams.setValue("info:methods", methods);
        inputParams.setValue("info:keywords", keywords);
        inputParams.setValue("info:url", url);
        inputParams.setValue("info:treatas", treatAs);
        inputParams.setValue("info:properties", properties);
        inputParams.setValue("info:connection", connection);
        inputParams.setValue("info:restrictuser", restrictUser);
        inputParams.setValue("info:restrictrole", restrictRole);

        // One output ParamSet is reused for every record; each loop below clears it before filling
        // the next record, so fields do not carry over between records of those loops.
        ParamSet emit = request.getOutputParams();
        emit.addNamespace("info", "http://www.rssbus.com/ns?RsbOps/v2/info");

        // The summary record appears only for MODE_ALL and carries every operation-level setting
        // plus each otherInfo entry as other:key.
        if (type == MODE_ALL) {
            emit.setValue("info:type", "summary");
            emit.setValue("info:name", title);
            emit.setValue("info:title", title);
            emit.setValue("info:description", descriptionXml);
            emit.setValue("info:methods", methods);
            emit.setValue("info:keywords", keywords);
            emit.setValue("info:url", url);
            emit.setValue("info:treatas", treatAs);
            emit.setValue("info:properties", properties);
            emit.setValue("info:connection", connection);
            emit.setValue("info:restrictuser", restrictUser);
            emit.setValue("info:restrictrole", restrictRole);

            Enumeration mapKeys = otherInfo.keys();

            while(mapKeys.hasMoreElements()) {
                String key = (String) mapKeys.nextElement();
                String value = (String) otherInfo.get(key);
                emit.setValue("other:" + key, value);
            }
            request.emit(emit);
        }

        // Names of the data records emitted, so the input loop can skip inputs already described
        // as data.
        Vector dataNames = new Vector();

        // Data records are emitted whatever type is set; only the name filter limits them.
        if (attributes.size() != 0) {
            for (int i = 0; i < attributes.size(); i++) {

                // Cleared before the filter check, so a skipped attribute still leaves the set
                // empty for the next one.
                emit.clearMatching("*");
                InfoAttribute attr = (InfoAttribute) attributes.elementAt(i);

                if (!StringUtil.matchesFilter(attr.name, nameFilter))
                    continue;

                emit.setValue("info:type", "data");
                emit.setValue("info:name", attr.name);
                dataNames.add(attr.name);
                emit.setValue("info:datatype", attr.dataType);
                emit.setValue("info:description", attr.description);

                emit.setValue("info:required", "" + (attr.required ? "true" : "false"));
                emit.setValue("info:iskey", "" + attr.isKey);
                emit.setValue("info:isreadonly", "" + attr.isReadonly);
                emit.setValue("info:normalized", "" + attr.normalized);
                emit.setValue("info:isnullable", "" + attr.isNullable);

                emit.setValue("info:properties", attr.properties);
                emit.setValue("info:columnsize", attr.columnSize);
                emit.setValue("info:precision", attr.precision);

                emit.setValue("info:other", attr.other);
                emit.setValue("info:alias", attr.alias);
                emit.setValue("info:scale", attr.scale);
                emit.setValue("info:references", attr.references);
                emit.setValue("info:relationships", attr.relationships);

                // Allowed values are written only when some exist, but info:default is always
                // written, as null when there is no default.
                if (attr.values != null && attr.values.size() > 0)
                    emit.setList("info:value", attr.values);

                if (attr.defaultValue != null)
                    emit.setValue("info:default", attr.defaultValue);
                else
                    emit.setValue("info:default", (String) null);

                Enumeration mapKeys = attr.otherAttributes.keys();

                while(mapKeys.hasMoreElements()) {
                    String key = (String) mapKeys.nextElement();
                    String value = (String) attr.otherAttributes.get(key);
                    emit.setValue("other:" + key, value);
                }
                request.emit(emit);
            }
        }

        // Input records appear for MODE_ALL and MODE_INPUT, skipping any input that fails the
        // filter or shares its name with a data record.
        if (type == MODE_ALL || type == MODE_INPUT) {
            for (int i = 0; i < inputs.size(); i++) {
                InfoAttribute attr;

                emit.clearMatching("*");
                attr = (InfoAttribute) inputs.elementAt(i);

                if (!StringUtil.matchesFilter(attr.name, nameFilter) || dataNames.contains(attr.name))
                    continue;

                emit.setValue("info:type", "input");
                emit.setValue("info:name", attr.name);
                emit.setValue("info:datatype", attr.dataType);
                emit.setValue("info:description", attr.description);
                emit.setValue("info:required", "" + (attr.required ? "true" : "false"));
                emit.setValue("info:isnullable", attr.isNullable ? "true" : "false");
                emit.setValue("info:group", "" + attr.group);
                emit.setValue("info:source", attr.source);
                emit.setValue("info:style", attr.style);
                emit.setValue("info:other", attr.other);
                emit.setValue("info:alias", attr.alias);
                emit.setValue("info:streaminput", attr.streamInput ? "true" : "false");
                emit.setValue("info:streamoutput", attr.streamOutput ? "true" : "false");

                if (attr.values != null && attr.values.size() > 0)
                    emit.setList("info:value", attr.values);

                if (attr.defaultValue != null)
                    emit.setValue("info:default", attr.defaultValue);
                else
                    emit.setValue("info:default", (String) null);

                Enumeration mapKeys = attr.otherAttributes.keys();

                while(mapKeys.hasMoreElements()) {
                    String key = (String) mapKeys.nextElement();
                    String value = (String) attr.otherAttributes.get(key);
                    emit.setValue("other:" + key, value);
                }
                request.emit(emit);
            }
        }

        // Namespace and output records are emitted only when no data attributes are declared.
        if (attributes.size() == 0) {
            if (type == MODE_ALL || type == MODE_NAMESPACE) {
                for (int i = 0; i < namespacePrefixes.size(); i++) {

                    emit.clearMatching("*");

                    String prefix = (String) namespacePrefixes.elementAt(i);
                    String ns = (String) namespaceUris.elementAt(i);

                    emit.setValue("info:prefix", prefix);
                    emit.setValue("info:namespace", ns);
                    emit.setValue("info:type", "namespace");

                    request.emit(emit);
                }
            }

            if (type == MODE_ALL || type == MODE_OUTPUT) {
                for (int i = 0; i < outputs.size(); i++) {

                    boolean convertToXml = false;
                    emit.clearMatching("*");

                    InfoAttribute attr = (InfoAttribute) outputs.elementAt(i);

                    if (!StringUtil.matchesFilter(attr.name, nameFilter))
                        continue;

                    // The output name is split at its first colon into prefix and column; a name
                    // without a colon takes the first declared prefix, if there is one. Example:
                    // 'x:price' gives prefix x and column price, and 'price' with prefixes [a, b]
                    // is emitted as 'a:price'.
                    String prefix = "";
                    String column = attr.name;
                    int index = -1;

                    if ((index = column.indexOf(':')) != -1) {
                        prefix = column.substring(0, index);
                        column = column.substring(index + 1);
                    } else if (namespacePrefixes.size() > 0) {
                        prefix = (String) namespacePrefixes.elementAt(0);
                    }

                    emit.setValue("info:type", "output");
                    emit.setValue("info:name", (prefix.length() == 0 ? "" : prefix + ":") + column);
                    emit.setValue("info:datatype", attr.dataType);
                    emit.setValue("info:description", attr.description);

                    emit.setValue("info:columnsize", attr.columnSize);
                    emit.setValue("info:precision", attr.precision);

                    emit.setValue("info:other", attr.other);
                    emit.setValue("info:alias", attr.alias);

                    // For a prefixed name, info:ns is the URI declared for that prefix; when no
                    // declaration matches, the loop ends with j equal to the list size and a fixed
                    // anonymous namespace URI is written instead. Unprefixed names get no info:ns.
                    if (!StringUtil.isEmpty(prefix)) {
                        int j;

                        for (j = 0; j < namespacePrefixes.size(); j++)

                            if (prefix.equals((String) namespacePrefixes.elementAt(j))) {
                                emit.setValue("info:ns", (String) namespaceUris.elementAt(j));
                                break;
                            }

                        if (j == namespacePrefixes.size()) {  // no namespace definition, just prefix
                            emit.setValue("info:ns", "http://www.rssbus.com/ns?RsbOps/v2/anonymous/");
                        }
                    }

                    Enumeration mapKeys = attr.otherAttributes.keys();

                    while(mapKeys.hasMoreElements()) {
                        String key = (String) mapKeys.nextElement();
                        String value = (String) attr.otherAttributes.get(key);
                        emit.setValue("other:" + key, value);
                    }
                    request.emit(emit);
                }
            }
        }
    }

    /**
     * Builds a gadget module XML document for its format: fixed size, author and icon settings,
     * one user preference per input, and a content element that embeds the base URL with a fixed
     * query suffix.
     */
    private String buildGadgetXml() {
        String height = "600";
        String width = "800";
        String author = "Sample Gadget Generator";
        String authorEmail = "info@vendor.example";
        String scrolling = "true";
        String iconUrl = "http://vendor.example/favicon.ico";
        String titleUrl = "http://www.vendor.example";
        String contentUrl = "";

        String baseUrl = StringUtil.getBaseUrl();
        String embedUrl = baseUrl + "?@igoogle";

        String sb = contentUrl;
        sb += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        sb += "\n\t<Module>";

        sb += "\n\t\t<ModulePrefs title=\"" + title + "\"";
        sb += "\n\t\t\t title_url=\"" + titleUrl + "\"";
        sb += "\n\t\t\t height=\"" + height + "\"";
        sb += "\n\t\t\t width=\"" + width + "\"";
        sb += "\n\t\t\t author=\"" + author + "\"";
        sb += "\n\t\t\t author_email=\"" + authorEmail + "\"";
        sb += "\n\t\t\t scrolling=\"" + scrolling + "\">";
        sb += "\n\t\t\t<Icon>" + iconUrl + "</Icon>";
        sb += "\n\t\t</ModulePrefs>";

        for (int i = 0; i < inputs.size(); i++) {
            InfoAttribute attr = (InfoAttribute) inputs.elementAt(i);
            HashMap attrInfo = null;

            String dataType = "string";
            String required = "false";
            String enumTxt = "";

            // An input with allowed values becomes an enum preference with one EnumValue child per
            // value and a closing tag; any other input is self-closed as a string preference.
            // Example: values [a, b] give datatype enum with two EnumValue lines.
            if (attr.required)
                required = "true";

            if (attr.values != null && attr.values.size() > 0) {
                for (int x = 0; x < attr.values.size(); x++) {
                    enumTxt += "\n\t\t\t<EnumValue value=\"" + (String) attr.values.elementAt(x) + "\"/>";
                }

                dataType = "enum";
            }

            sb += "\n\t\t<UserPref name=\"" + attr.name + "\" display_name=\"" + attr.description + "\"";
            sb += " datatype=\"" + dataType + "\"";
            sb += " default_value=\"" + attr.defaultValue + "\"";
            sb += " required=\"" + required;

            if (enumTxt.length() > 0)
                sb += "\">" + enumTxt + "\n\t\t</UserPref>";
            else
                sb += "\"/>";
        }

        sb += "\n\t\t<Content preferred_width=\"" + width + "\" preferred_height=\"" + height + "\" type=\"url\" href=\"" + embedUrl + "\"/>";
        sb += "\n\t</Module>";

        return sb;
    }

    /**
     * Only onElement reacts to the reader; the other callbacks ignore their events.
     */
    @Override
    public void onStart(String charSet) {
    }

    @Override
    public void onEnd(String str) {
    }

    /**
     * Called by InfoReader after an element is read; parser.root is taken as the node whose items
     * are that element's attributes. info sets operation-level settings, input, attr and output
     * each build one InfoAttribute appended to their list, and ns adds a prefix and URI pair.
     * Other element names are ignored.
     */
    @Override
    public void onElement(String uri, String name, String attrs, boolean isComplete) {
        ParseNode node = parser.root;

        if (name.equals("info")) {
            for (int i = 0; i < node.items.size(); i++) {
                ParseItem item = (ParseItem) node.items.elementAt(i);

                String name1 = item.getName().toLowerCase();
                String value = item.getValue();

                // Item names are matched in this order, several by prefix, so 'desc' and
                // 'description' both set the description and 'prop' or 'properties' both set
                // properties. Unmatched items of kind 'other' go into otherInfo under their
                // lowercased name; anything else is dropped.
                if (name1.startsWith("desc"))
                    description = value;
                else if (name1.startsWith("url"))
                    url = value;
                else if (name1.startsWith("title"))
                    title = value;
                else if (name1.startsWith("style"))
                    style = value;
                else if (name1.equals("link"))
                    link = value;
                else if (name1.equalsIgnoreCase("strict"))
                    strict = value.toLowerCase().equals("true");
                else if (name1.equalsIgnoreCase("treatas"))
                    treatAs = value;
                else if (name1.equalsIgnoreCase("keywords"))
                    keywords = value;
                else if (name1.startsWith("prop"))
                    properties = value;
                else if (name1.equalsIgnoreCase("validate"))
                    validateMode = value.toLowerCase().equals("true") ? 1 : 0;
                else if (name1.equalsIgnoreCase("compileoptions"))
                    compileOptions = parseCompileOptions(value);
                else if (name1.equalsIgnoreCase("connection"))
                    connection = value;
                else if (name1.equalsIgnoreCase("restrictuser"))
                    restrictUser = value;
                else if (name1.equalsIgnoreCase("restrictrole"))
                    restrictRole = value;
                else if (item.getKind().equals("other"))
                    otherInfo.put(name1, value);
            }
        } else if (name.equals("input")) {
            InfoAttribute attr = new InfoAttribute();

            for (int i = 0; i < node.items.size(); i++) {
                ParseItem item = (ParseItem) node.items.elementAt(i);

                String name1 = item.getName().toLowerCase();
                String value = item.getValue();

                // The kind check comes first, so an item of kind 'other' goes into otherAttributes
                // even when its name would match a field. Prefix order matters too: 'def' catches
                // 'default' and 'value' catches 'values'.
                if (item.getKind().toLowerCase().equals("other"))
                    attr.otherAttributes.put(name1, value);
                else if (name1.startsWith("desc"))
                    attr.description = value;
                else if (name1.startsWith("nam"))
                    attr.name = value;
                else if (name1.startsWith("req"))
                    attr.required = value.toLowerCase().equals("true");
                else if (name1.startsWith("def"))
                    attr.defaultValue = value;
                else if (name1.startsWith("type"))
                    attr.dataType = value;
                else if (name1.startsWith("streaminput"))
                    attr.streamInput = value.equalsIgnoreCase("true");
                else if (name1.startsWith("streamoutput"))
                    attr.streamOutput = value.equalsIgnoreCase("true");
                else if (name1.startsWith("value")) {
                    attr.values = StringUtil.splitList(value, ",");

                    for (int j = 0; j < attr.values.size(); j++) {
                        String s = (String) attr.values.elementAt(j);
                        attr.values.setElementAt(s.trim(), j);
                    }
                } else if (name1.startsWith("style"))
                    attr.style = value;
                else if (name1.equals("source") || name1.equals("src")) {
                    // The source is checked against the known attributes: an unknown, collection
                    // or special name is dropped to null, and a known one is replaced by its
                    // canonical name.
                    attr.source = value;
                    // check the name of the source attribute
                    AttributeDef adef = StringUtil.findAttribute(attr.source);
                    if (adef == null || adef.isCollection || adef.isSpecial) {
                        attr.source = null;
                    } else
                        attr.source = adef.name;
                } else if (name1.equals("group"))
                    attr.group = value;
                else if (name1.startsWith("key"))
                    attr.isKey = value.toLowerCase().equals("true");
                else if (name1.startsWith("prop"))
                    attr.properties = value;
                else if (name1.startsWith("other"))
                    attr.other = value;
                else if (name1.startsWith("alias"))
                    attr.alias = value;
                else if (name1.startsWith("validate"))
                    attr.validateMode = value.toLowerCase().equals("true") ? 1 : 0;
                else if (name1.startsWith("isnullable"))
                    attr.isNullable = PlatformUtil.matchesValue("true", value);
            }

            inputs.addElement(attr);
        } else if (name.equals("attr")) {
            // isNullSet records whether isnullable has been seen, so a key item sets nullability
            // only when isnullable has not come first. Example: key 'true' alone makes the
            // attribute not nullable, key 'false' alone makes it nullable, and an explicit
            // isnullable wins in either order.
            InfoAttribute a = new InfoAttribute();
            boolean isNullSet = false;
            // Three item names, decimaldigits, numericscale and scale, all set the same scale
            // field.
            for (int i = 0; i < node.items.size(); i++) {
                ParseItem item = (ParseItem) node.items.elementAt(i);

                String name1 = item.getName().toLowerCase();
                String kind = item.getKind().toLowerCase();
                String value = item.getValue();

                if (kind.equals("other"))
                    a.otherAttributes.put(name1, value);
                else if (name1.startsWith("desc"))
                    a.description = value;
                else if (name1.startsWith("nam"))
                    a.name = value;
                else if (name1.startsWith("style"))
                    a.style = value;
                else if (name1.startsWith("req"))
                    a.required = value.toLowerCase().equals("true");
                else if (name1.startsWith("def"))
                    a.defaultValue = value;
                else if (name1.startsWith("type"))
                    a.dataType = value;
                else if (name1.startsWith("value")) {
                    a.values = StringUtil.splitList(value, ",");

                    for (int j = 0; j < a.values.size(); j++) {
                        String s = (String) a.values.elementAt(j);
                        a.values.setElementAt(s.trim(), j);
                    }
                } else if (name1.startsWith("key")) {
                    a.isKey = value.toLowerCase().equals("true");
                    if (!isNullSet) {
                        if (a.isKey) {
                            a.isNullable = false;
                        } else {
                            a.isNullable = true;
                        }
                    }
                } else if (name1.startsWith("readonly"))
                    a.isReadonly = value.toLowerCase().equals("true");
                else if (name1.startsWith("normalized"))
                    a.normalized = value.toLowerCase().equals("true");
                else if (name1.startsWith("isnullable")) {
                    a.isNullable = value.toLowerCase().equals("true");
                    isNullSet = true;
                } else if (name1.startsWith("prop"))
                    a.properties = value;
                else if (name1.equalsIgnoreCase("columnsize"))
                    a.columnSize = value;
                else if (name1.equalsIgnoreCase("precision"))
                    a.precision = value;
                else if (name1.equalsIgnoreCase("decimaldigits") || name1.equalsIgnoreCase("numericscale") || name1.equalsIgnoreCase("scale"))
                    a.scale = value;
                else if (name1.startsWith("other"))
                    a.other = value;
                else if (name1.startsWith("alias"))
                    a.alias = value;
                else if (name1.startsWith("reference"))
                    a.references = value;
                else if (name1.startsWith("validate"))
                    a.validateMode = value.toLowerCase().equals("true") ? 1 : 0;
                else if (name1.startsWith("relationships"))
                    a.relationships = value;
            }

            attributes.addElement(a);
        } else if (name.equals("ns")) {
            // Items starting with 'pref' give the prefix and items starting with 'name' give the
            // URI. NamespaceDecl.validate is run on the pair, and the pair is stored only when a
            // prefix was found, which keeps the two parallel lists the same length.
            NamespaceDecl namespace = new NamespaceDecl();
            for (int i = 0; i < node.items.size(); i++) {
                ParseItem item = (ParseItem) node.items.elementAt(i);

                String name1 = item.getName().toLowerCase();
                String value = item.getValue();

                if (name1.startsWith("pref"))
                    namespace.prefix = value;
                else if (name1.startsWith("name"))
                    namespace.uri = value;
            }
            namespace.validate(namespace.prefix, namespace.uri);
            if (namespace.prefix != null) {
                namespacePrefixes.addElement(namespace.prefix);
                namespaceUris.addElement(namespace.uri);
            }
        } else if (name.equals("output")) {
            // Unlike input and attr, the name item must be exactly 'name' here, and fewer fields
            // are read; items of kind 'other' still go to otherAttributes.
            InfoAttribute attr = new InfoAttribute();

            for (int i = 0; i < node.items.size(); i++) {
                ParseItem item = (ParseItem) node.items.elementAt(i);

                String name1 = item.getName().toLowerCase();
                String kind = item.getKind().toLowerCase();
                String value = item.getValue();

                if (kind.equals("other"))
                    attr.otherAttributes.put(name1, value);
                else if (name1.startsWith("desc"))
                    attr.description = value;
                else if (name1.equals("name"))
                    attr.name = value;
                else if (name1.startsWith("type"))
                    attr.dataType = value;
                else if (name1.equals("group"))
                    attr.group = value;
                else if (name1.equalsIgnoreCase("columnsize"))
                    attr.columnSize = value;
                else if (name1.equalsIgnoreCase("precision"))
                    attr.precision = value;
                else if (name1.startsWith("other"))
                    attr.other = value;
                else if (name1.startsWith("alias"))
                    attr.alias = value;
            }

            outputs.addElement(attr);
        }
    }

    @Override
    public void onText(String str) {
    }

    @Override
    public void onError(int line, String message) {
    }

    // handlers we don't need
    @Override
    public void onList(String name, String[] value) {
    }

    @Override
    public void onComment(String str) {
    }

    @Override
    public void onCdata(String str) {
    }

    @Override
    public void onDoctype(String str) {
    }

    @Override
    public void onProperty(String name, String value) {
    }

    @Override
    public void onEntity(String buffer, String sub, String pub, boolean isParam) {
    }

    @Override
    public void onAttribute(String name, String value) {
    }

    /**
     * Formats one attribute for buildUsageText as ' name : description', then optional lines for
     * allowed values and default, each led by label(""). Example: name q, description Query and
     * values [a, b] give ' q : Query' then '  :  Allowed Values : a, b'.
     */
    private String formatAttribute(InfoAttribute attr) {
        String str = "";
        str += "" + " " + label(attr.name) + attr.description + "\n";

        if (attr.values != null && attr.values.size() > 0) {
            str += " " + label("") + " Allowed Values : ";

            for (int i = 0; i < attr.values.size(); i++) {
                if (i != 0)
                    str += ", ";
                str += (String) attr.values.elementAt(i);
            }

            str += "\n";
        }

        if (attr.defaultValue != null)
            str += " " + label("") + " Default : " + attr.defaultValue + "\n";

        return str;
    }

    /**
     * Appends ' : ' to a key; an empty key yields just ' : ', which formatAttribute uses to indent
     * continuation lines.
     */
    private String label(String key) {
        return key + " : ";
    }

    /**
     * Empty until applyParams runs with at least one namespace declared.
     */
    public String getDefaultPrefix() {
        return defaultPrefix;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the list field itself, so callers see and can change the same entries this class
     * reads.
     */
    public Vector getInputs() {
        return inputs;
    }

    public Vector getNamespaceUris() {
        return namespaceUris;
    }

    public Vector getOutputs() {
        return outputs;
    }

    public Vector getNamespacePrefixes() {
        return namespacePrefixes;
    }

    /**
     * Joins the non-empty input sources, each preceded by a space: sources a and b give ' a b',
     * and no sources give an empty string.
     */
    public String getInputSources() {
        String vars = "";
        for (int i = 0; i < inputs.size(); i++) {
            String source = ((InfoAttribute) getInputs().get(i)).source;
            if (source != null && !source.equals(""))
                vars += " " + source;
        }
        return vars;
    }

    /**
     * Collects values for each data attribute from posted data, path segments and request
     * parameters, checks them against allowed values and validation settings, then runs
     * checkInputs for the inputs and returns the ParamSet of accepted values. It also writes path
     * values, the operation name, title, description and link into the request's input parameters,
     * held here in emit. Unknown or misused attribute names raise InfoException under errorKey.
     */
    public ParamSet buildRequest(ParamSet params, RequestContext request) throws InfoException {
        ParamSet emit = request.getInputParams();
        // Posted data is copied into a multi-valued named set, so repeated fields keep every
        // value.
        ParamSet inputParams = request.createNamedSet("_postdata");
        inputParams.setMultiValued(true);
        ParamSet pathInfo = new ParamSet("pathinfo_item");
        
        // When the path matches, pathInfo holds the values taken from it and the response is set
        // to format as an entry.
        if (StringUtil.matchPath(emit.getString("odata:path", false), pathInfo)) {
            StringUtil.setOption("FormatAsEntry", request.session);
        }

        boolean isJson = false;
        String postData = emit.getString("odata:postdata", false);

        // Posted data comes from the first of the odata, atom and json entries that is present;
        // only the json entry sets isJson, which is passed on to copyPostData.
        if (postData == null) {
            postData = emit.getString("atom:postdata", false);
        }

        if (postData == null) {
            postData = emit.getString("json:postdata", false);
            isJson = (postData != null);
        }

        if (postData != null) {
            StringUtil.copyPostData(request, inputParams, postData, isJson);
            StringUtil.normalizePostData(inputParams);

            StringUtil.setOption("FormatAsEntry", request.session);
        }

        ParamSet infoParams = new ParamSet("info_item");
        Vector pathKeyCols = new Vector();

        for (int i = 0; i < attributes.size(); i++) {
            InfoAttribute attrInfo = (InfoAttribute)attributes.elementAt(i);
            // Spaces are removed before the lookup, so 'Order Id' is looked up as 'OrderId';
            // messages still show the declared name.
            AttributeDef adef = StringUtil.findAttribute(attrInfo.name.replace(" ", ""));

            if (adef == null)
                throw new InfoException(errorKey, "Info could not be processed. An invalid attribute name '" + attrInfo.name + "' was used.");

            // Canonical names of key attributes, collected to decide below whether an unnamed path
            // value can stand in for the only key.
            if (attrInfo.isKey)
                pathKeyCols.add(adef.name);

            // A special name that is not a collection is rejected as a data attribute; a
            // collection takes every value stored under its alternate name.
            if (adef.isCollection || adef.isSpecial) {
                if (!adef.isCollection)
                    throw new InfoException(errorKey, "Info could not be processed. An invalid attribute name '" + attrInfo.name + "' was used.");

                Vector paramList = params.getList(adef.alternateName, true);
                boolean validate = false;

                if (paramList != null) {
                    for (int j = 0; j < paramList.size(); j++) {
                        String value = (String)paramList.get(j);

                        if (attrInfo.values != null && attrInfo.values.size() > 0) {
                            String s2 = "";
                            int k = 0;

                            // The eligible-value text is built while scanning; a match breaks
                            // early, and when nothing matches k reaches the list size, so the
                            // message lists every allowed value. Example: values [a, b] and input
                            // c give 'a, b'.
                            for (k = 0; k < attrInfo.values.size(); k++) {
                                if (k != 0)
                                    s2 += ", ";
                                s2 += (String)attrInfo.values.elementAt(k);

                                if (value.equals((String)attrInfo.values.elementAt(k)))
                                    break;
                            }
                            if (k == attrInfo.values.size())
                                throw new InfoException(errorKey, "The operation " + getDisplayName() + " expects one of the following as a value for the attribute '" + attrInfo.name + "'. The eligible values are: " + s2);
                        }

                        // Validation runs when either the operation-level or the attribute-level
                        // setting resolves to true through shouldValidate.
                        if (shouldValidate(validateMode) || shouldValidate(attrInfo.validateMode)) {
                            if (!isSafeValue(value)) {
                                throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}.",
                                        new Object[] { attrInfo.name, getDisplayName() });
                            }
                        }
                    }
                }

                infoParams.setList(adef.alternateName, paramList);
            } else {
                // Lookup order for a scalar: posted data under the alias, or the name when there
                // is no alias, then the canonical name, then the alternate name; request
                // parameters under the canonical and alternate names are tried only when posted
                // data gave nothing.
                String paramValue = inputParams.getString(StringUtil.isEmpty(attrInfo.alias) ? attrInfo.name : attrInfo.alias, false);

                if (paramValue == null)
                    paramValue = inputParams.getString(adef.name, false);

                if (paramValue == null)
                    paramValue = inputParams.getString(adef.alternateName, false);

                // A value found in the path is recorded as odatapath plus the canonical name on
                // the input parameters; it does not become paramValue.
                if (pathInfo.getValue(adef.name) != null) // take value from the url
                    emit.setString("odatapath:" + adef.name, pathInfo.getValue(adef.name));

                // The single-value rule checks request parameters under the canonical name even
                // when posted data already supplied a value, so two values there always fail.
                if (params.countValues(adef.name, true) > 1)
                    throw new InfoException(errorKey, "The data table " + getDisplayName() + " expects a single value for the attribute '" + attrInfo.name + "'. More than one value was provided.");
                if (paramValue == null)
                    paramValue = params.getValue(adef.name);

                if (paramValue == null)
                    paramValue = params.getValue(adef.alternateName);

                if (paramValue != null) {
                    if (attrInfo.values != null && attrInfo.values.size() > 0) {
                        boolean foundInList = false;
                        String eligibleValues = "";
                        int k = 0;

                        for (k = 0; k < attrInfo.values.size(); k++) {
                            if (k != 0)
                                eligibleValues += ", ";
                            eligibleValues += (String) attrInfo.values.elementAt(k);

                            if (paramValue.equals((String) attrInfo.values.elementAt(k)))
                                break;
                        }

                        if (k == attrInfo.values.size())
                            throw new InfoException(errorKey, "The data table " + getDisplayName() + " expects one of the following as a value for the attribute '" + attrInfo.name + "'. The eligible values are: " + eligibleValues);
                    }

                    if (shouldValidate(validateMode) || shouldValidate(attrInfo.validateMode)) {
                        if (!isSafeValue(paramValue)) {
                            throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}.",
                                    new Object[] { attrInfo.name, getDisplayName() });
                        }
                    }
                }

                // Stored under the canonical name, including a null when no value was found
                // anywhere.
                infoParams.setString(adef.name, paramValue);
            }
        }

        // With exactly one key column, no value for it and an unnamed default value in the path,
        // that path value is recorded as the key's odatapath entry.
        if (pathKeyCols.size() == 1 && infoParams.getValue((String)pathKeyCols.elementAt(0)) == null && pathInfo.getString("_defaultVALUE", false) != null) {  // default set to key
            emit.setString("odatapath:" + (String)pathKeyCols.elementAt(0), pathInfo.getString("_defaultVALUE", false));
        }

        // checkInputs gets no value source here, so an input with a source but no request
        // parameter goes straight to its default.
        checkInputs(request, infoParams, params, null);

        // When the request has flag 8, the paging entries rows@next and iterator@key are copied
        // from the request parameters unless infoParams already holds them.
        if (request.hasFlag(8)) {
            final String MAX_PARAM_KEY = "rows@next";
            String maxCount = params.getString(MAX_PARAM_KEY, true);
            if (maxCount != null && infoParams.getString(MAX_PARAM_KEY, false) == null) {
                infoParams.setString(MAX_PARAM_KEY, maxCount);
            }

            final String KEY_KEY = "iterator@key";
            String keyString = params.getString(KEY_KEY, true);
            if (keyString != null && infoParams.getString(KEY_KEY, false) == null) {
                infoParams.setString(KEY_KEY, keyString);
            }
        }
        
        emit.setString("_opname", getDisplayName());

        if (title.length() > 0) {
            emit.setValue("rss:title", title);
        } else {
            emit.setValue("rss:title", getDisplayName());
        }
        emit.setValue("rss:description", description);

        // An existing rss:link is kept; otherwise the link field is used, or the base URL with
        // '?@html' when that field is empty.
        if (emit.countOf("rss:link") == 0) {
            if (link.length() > 0) {
                emit.setValue("rss:link", link);
            } else {
                String baseUrl = StringUtil.getBaseUrl();
                String url = baseUrl + "?@html";
                if (url.length() > 0)
                    emit.setValue("rss:link", url);
            }
        }
        return infoParams;
    }

    /**
     * Checks the declared inputs against the request and stores accepted values in infoParams. A
     * first pass rejects stream objects an input does not allow; a second pass handles each input
     * by kind, copying whole value lists for collections and name patterns and, for scalars,
     * taking one parameter, then a resolved source, then a default. valueSource is null from
     * buildRequest and the session's value source from applyParams.
     */
    private void checkInputs(RequestContext request, ParamSet infoParams, ParamSet params, String valueSource) throws InfoException {
        Vector streamKeys = request.getNames();
        String STREAM_INPUT_KEY = "STREAM:";
        String s, attrValue;
        int i, j;

        for (i = 0; i < streamKeys.size(); i++) {
            s = (String) streamKeys.elementAt(i);

            // Only request names starting with STREAM: are checked, against the input matched by
            // PlatformUtil.regionMatches from the end of that prefix; the first match ends the
            // search. An InputStream needs streamInput and an OutputStream needs streamOutput.
            if (s.startsWith(STREAM_INPUT_KEY)) {
                for (j = 0; j < inputs.size(); j++) {
                    InfoAttribute attr = (InfoAttribute) inputs.elementAt(j);

                    if (PlatformUtil.regionMatches(attr.name, 0, s, STREAM_INPUT_KEY.length())) {
                        Object inStream = request.getObject(s);

                        if (inStream instanceof InputStream && !attr.streamInput) {
                            throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}, inputstream value is not allowed.",
                                    new Object[] { attr.name, getDisplayName() });
                        }

                        if (inStream instanceof OutputStream && !attr.streamOutput) {
                            throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}, outputstream value is not allowed.",
                                    new Object[] { attr.name, getDisplayName() });
                        }

                        break;
                    }
                }
            }
        }

        for (i = 0; i < inputs.size(); i++) {
            InfoAttribute attr = (InfoAttribute) inputs.elementAt(i);
            AttributeDef adef = StringUtil.findAttribute(attr.name.replace(" ", ""));

            // An input whose name, with spaces removed, is not a known attribute stops processing
            // with an error.
            if (adef == null)
                throw ErrorFactory.create(errorKey, "The inputs could not be processed. An invalid attribute name '{0}' was used.", new Object[] { attr.name });

            if (adef.isCollection || adef.isSpecial) {
                if (adef.isCollection) {
                    Vector paramList = params.getList(adef.alternateName, true);

                    // A required collection needs at least one value; an empty list fails the same
                    // way as a missing one.
                    if (attr.required && (paramList == null || paramList.size() == 0))
                        throw ErrorFactory.create(errorKey,  "The attribute {0} is required by {1}.", new Object[] { attr.name, getDisplayName() });

                    if (paramList != null) {
                        for (j = 0; j < paramList.size(); j++) {
                            String value = (String) paramList.get(j);

                            if (attr.values != null && attr.values.size() > 0) {
                                String s2 = "";
                                int k = 0;

                                for (k = 0; k < attr.values.size(); k++) {
                                    if (k != 0)
                                        s2 += ", ";
                                    s2 += (String) attr.values.elementAt(k);

                                    if (value.equals((String) attr.values.elementAt(k)))
                                        break;
                                }
                                if (k == attr.values.size())
                                    throw ErrorFactory.create(errorKey, "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[] {getDisplayName(), attr.name, s2});
                            }

                            if (shouldValidate(validateMode) || shouldValidate(attr.validateMode)) {
                                if (!isSafeValue(value)) {
                                    throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}.",
                                            new Object[] { attr.name, getDisplayName() });
                                }
                            }
                        }
                    }

                    infoParams.setList(adef.alternateName, paramList);
                } else {  // name filter
                    // A special name that is not a collection is used as a pattern: every request
                    // parameter name it matches is checked and copied under its own name, and a
                    // required pattern must match at least one.
                    Vector names = params.listNames(attr.name, true);

                    if (attr.required && names.size() == 0)
                        throw ErrorFactory.create(errorKey, "At least one attribute matching {0} is required to call the operation {1}.", new Object[] { attr.name, getDisplayName() });

                    for (j = 0; j < names.size(); j++) {
                        String curName = (String) names.elementAt(j);

                        Vector paramList = params.getList(curName, true);

                        if (paramList != null) {
                            for (int k = 0; k < paramList.size(); k++) {
                                String value = (String) paramList.get(k);

                                if (attr.values != null && attr.values.size() > 0) {
                                    String s2 = "";
                                    int l = 0;

                                    for (l = 0; l < attr.values.size(); l++) {
                                        // Here the eligible values are joined with newlines rather
                                        // than commas, so the message lists one value per line.
                                        s2 += (String) attr.values.elementAt(l) + "\n";

                                        if (value.equals((String) attr.values.elementAt(l)))
                                            break;
                                    }
                                    if (l == attr.values.size())
                                        throw ErrorFactory.create(errorKey, "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[] {getDisplayName(), attr.name, s2});
                                }

                                if (shouldValidate(validateMode) || shouldValidate(attr.validateMode)) {
                                    if (!isSafeValue(value)) {
                                        throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}.",
                                                new Object[] { curName, getDisplayName() });
                                    }
                                }
                            }
                        }

                        infoParams.setList(curName, paramList);
                    }
                }
            } else {
                attrValue = null;
                boolean valueFound = false;

                if (attrValue == null) {
                    // Counted under the alternate name: exactly one value is checked and used,
                    // more than one is an error, and none leaves the source and default steps
                    // below to supply it.
                    int valueNum = params.countValues(adef.alternateName, true);

                    if (valueNum == 1) {
                        valueFound = true;
                        attrValue = params.getValue(adef.alternateName);

                        if (attr.values != null && attr.values.size() > 0) {
                            String s2 = "";
                            int k = 0;

                            for (k = 0; k < attr.values.size(); k++) {
                                if (k != 0)
                                    s2 += ", ";
                                s2 += (String)attr.values.elementAt(k);

                                if (attrValue.equals((String)attr.values.elementAt(k)))
                                    break;
                            }
                            if (k == attr.values.size())
                                throw ErrorFactory.create(errorKey,
                                        "The operation {0} expects one of the following as a value for the attribute {1}'. The eligible values are: {2}.",
                                        new Object[] {getDisplayName(), attr.name, s2});
                        }

                        if (shouldValidate(validateMode) || shouldValidate(attr.validateMode)) {
                            if (!isSafeValue(attrValue)) {
                                throw ErrorFactory.create(errorKey, "Invalid input for attribute {0} to operation {1}.",
                                        new Object[] { attr.name, getDisplayName() });
                            }
                        }
                    } else if (valueNum > 1) {
                        throw ErrorFactory.create(errorKey,
                                "The operation {0} expects a single value for the attribute {1}. More than one value was provided.",
                                new Object[] {getDisplayName(), attr.name});
                    }
                }

                // A source is resolved only when a value source is given, which buildRequest never
                // passes.
                if (!valueFound && !StringUtil.isEmpty(attr.source)) {
                    String sourceVal = null;

                    if (sourceVal == null && valueSource != null) {
                        sourceVal = new ValueResolver(valueSource).resolve(attr.source);
                    }

                    if (sourceVal != null) {
                        attrValue = sourceVal;
                        valueFound = true;
                    }
                }

                // Example: an optional input with default 10 and no parameter stores '10'; a
                // required input with no parameter, no resolved source and no default raises the
                // required error.
                if (!valueFound && attr.defaultValue != null) {
                    attrValue = attr.defaultValue;
                    valueFound = true;
                }

                if (attr.required && !valueFound)
                    throw ErrorFactory.create(errorKey, "The attribute {0} is required by {1}.", new Object[] { attr.name, getDisplayName() });

                // Values go under the alternate name, while buildRequest stores data attributes
                // under the canonical name.
                if (valueFound) {
                    infoParams.setString(adef.alternateName, attrValue);
                }
            }
        }
    }

    /**
     * Checks inputs using the session's value source, writes the operation name, title,
     * description, link and treatas into the input parameters, and declares every namespace on the
     * output parameters. Returns the accepted values gathered by checkInputs.
     */
    public ParamSet applyParams(ParamSet params, RequestContext request) throws InfoException {
        ParamSet emit = request.getOutputParams();
        ParamSet inputParams = request.getInputParams();
        String valueSource = request.session.valueSource;
        ParamSet infoParams = new ParamSet("info_item");
        checkInputs(request, infoParams, params, valueSource);

        inputParams.setString("_opname", getDisplayName());

        if (title.length() > 0) {
            inputParams.setValue("rss:title", title);
        } else {
            inputParams.setValue("rss:title", getDisplayName());
        }
        inputParams.setValue("rss:description", description);

        if (inputParams.countOf("rss:link") == 0) {
            if (link.length() > 0) {
                inputParams.setValue("rss:link", link);
            } else {
                String baseUrl = StringUtil.getBaseUrl();
                String url = baseUrl + "?@html";
                if (url.length() > 0)
                    inputParams.setValue("rss:link", url);
            }
        }

        // treatas is written only when the request has none and the field is non-null.
        if (inputParams.countOf("rss:treatas") == 0 && treatAs != null)
            inputParams.setValue("rss:treatas", treatAs);

        NamespaceDecl ns = new NamespaceDecl();
        // Every prefix is declared with its URI; the first is also selected on the output set and
        // kept as defaultPrefix.
        for (int i = 0; i >= 0 && i < namespacePrefixes.size(); i++) {
            String s = (String) namespacePrefixes.elementAt(i);

            emit.addNamespace(s, (String) namespaceUris.elementAt(i));

            if (i == 0) {
                emit.selectPrefix(s);
                defaultPrefix = s;
            }
        }
        return infoParams;
    }

    /**
     * Writes this description in the flattened list form that the ParamSet constructor reads back:
     * operation settings, then either namespaces, inputs and outputs, or only data attributes when
     * any exist. Each list holds one entry per item in the same order, so index i across all lists
     * describes the same item.
     */
    public void writeInfoParams(ParamSet info) {
        info.setString("info:operation", operation);
        info.setString("info:operation@title", title);
        info.setString("info:operation@description", description);
        info.setString("info:operation@methods", methods);

        if (attributes.size() == 0) {
            Vector nsPrefixes = new Vector();
            Vector nsUris = new Vector();

            for (int i = 0; i < namespacePrefixes.size(); i++) {
                String s = (String) namespacePrefixes.elementAt(i);

                String nsName = (String) namespaceUris.elementAt(i);

                nsPrefixes.add(s);
                nsUris.add(nsName);
            }

            info.setList("info:prefix", nsPrefixes);
            info.setList("info:prefix@ns", nsUris);

            Vector inputNames = new Vector();
            Vector inputDescriptions = new Vector();
            Vector inputDefaults = new Vector();
            Vector inputSources = new Vector();
            Vector inputStyles = new Vector();
            Vector inputGroups = new Vector();
            Vector inputTypes = new Vector();
            Vector inputOther = new Vector();
            Vector inputAliases = new Vector();
            Vector inputKey = new Vector();

            Vector inputRequired = new Vector();
            Vector inputNullDefault = new Vector();
            Vector inputValues = new Vector();

            for (int i = 0; i < inputs.size(); i++) {
                InfoAttribute inputAttr = (InfoAttribute) inputs.elementAt(i);

                inputNames.add(inputAttr.name);
                inputDescriptions.add(inputAttr.description);

                // A null default is written as an empty default plus nulldefault 'true', so
                // parseSection can restore null; a real default, even an empty one, gets 'false'.
                if (inputAttr.defaultValue == null) {
                    inputDefaults.add("");
                    inputNullDefault.add("true");
                } else {
                    inputDefaults.add(inputAttr.defaultValue);
                    inputNullDefault.add("false");
                }

                inputSources.add(inputAttr.source);
                inputStyles.add(inputAttr.style);
                inputGroups.add(inputAttr.group);
                inputTypes.add(inputAttr.dataType);
                inputOther.add(inputAttr.other);
                inputAliases.add(inputAttr.alias);
                inputKey.add(inputAttr.isKey ? "true" : "false");

                // Allowed values are joined with commas and no spaces, which parseSection splits
                // and trims back. Example: [a, b] becomes 'a,b'.
                String eligibleValues = "";
                if (inputAttr.values != null && inputAttr.values.size() > 0) {
                    for (int j = 0; j < inputAttr.values.size(); j++) {
                        if (j != 0)
                            eligibleValues += ",";
                        eligibleValues += (String) inputAttr.values.elementAt(j);
                    }
                }

                inputValues.add(eligibleValues);
                inputRequired.add("" + inputAttr.required);
            }

            info.setList("info:input", inputNames);
            info.setList("info:input@description", inputDescriptions);
            info.setList("info:input@default", inputDefaults);
            info.setList("info:input@nulldefault", inputNullDefault);
            info.setList("info:input@source", inputSources);
            info.setList("info:input@style", inputStyles);
            info.setList("info:input@group", inputGroups);
            info.setList("info:input@datatype", inputTypes);
            info.setList("info:input@other", inputOther);
            info.setList("info:input@alias", inputAliases);
            info.setList("info:input@key", inputKey);
            info.setList("info:input@required", inputRequired);
            info.setList("info:input@value", inputValues);

            Vector outputNames = new Vector();
            Vector outputTypes = new Vector();
            Vector outputDescriptions = new Vector();
            Vector outputOther = new Vector();
            Vector outputAliases = new Vector();

            for (int i = 0; i < outputs.size(); i++) {
                InfoAttribute outputAttr = (InfoAttribute) outputs.elementAt(i);

                outputNames.add(outputAttr.name);
                outputDescriptions.add(outputAttr.description);
                outputTypes.add(outputAttr.dataType);
                outputOther.add(outputAttr.other);
                outputAliases.add(outputAttr.alias);
            }

            info.setList("info:output", outputNames);
            info.setList("info:output@description", outputDescriptions);
            info.setList("info:output@datatype", outputTypes);
            info.setList("info:output@other", outputOther);
            info.setList("info:output@alias", outputAliases);
        } else { // use attributes instead

            Vector attrNames = new Vector();
            Vector attrDescriptions = new Vector();
            Vector attrStyles = new Vector();
            Vector attrTypes = new Vector();
            Vector attrOther = new Vector();
            Vector attrAliases = new Vector();
            Vector attrKey = new Vector();
            Vector attrReadOnly = new Vector();
            Vector attrValues = new Vector();

            for (int i = 0; i < attributes.size(); i++) {
                InfoAttribute attr = (InfoAttribute) attributes.elementAt(i);

                attrNames.add(attr.name);
                attrDescriptions.add(attr.description);
                attrStyles.add(attr.style);
                attrTypes.add(attr.dataType);
                attrOther.add(attr.other);
                attrAliases.add(attr.alias);
                attrKey.add(attr.isKey ? "true" : "false");
                attrReadOnly.add(attr.isReadonly ? "true" : "false");

                String eligibleValues = "";
                if (attr.values != null && attr.values.size() > 0) {
                    for (int j = 0; j < attr.values.size(); j++) {
                        if (j != 0)
                            eligibleValues += ",";
                        eligibleValues += (String) attr.values.elementAt(j);
                    }
                }
                attrValues.add(eligibleValues);
            }

            info.setList("info:attr", attrNames);
            info.setList("info:attr@description", attrDescriptions);
            info.setList("info:attr@style", attrStyles);
            info.setList("info:attr@datatype", attrTypes);
            info.setList("info:attr@other", attrOther);
            info.setList("info:attr@alias", attrAliases);
            info.setList("info:attr@key", attrKey);
            info.setList("info:attr@readonly", attrReadOnly);
            info.setList("info:attr@value", attrValues);
        }
    }

    /**
     * Builds the infoxml document: an info element carrying title, methods and description, with
     * either ns, input and output children or, when data attributes exist, only attr children.
     * Optional attributes appear only when non-empty, and required is always written as 'True' or
     * 'False'.
     */
    public String toInfoXml() {
        StringBuilder info = new StringBuilder();
        info.append("<info xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" ");
        info.append("xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        info.append("title=\"").append(title).append("\"");
        info.append(" methods=\"").append(methods).append("\"");

        info.append(" description=\"").append(getDescription()).append("\">\n");

        if (attributes.size() == 0) {

            for (int i = 0; i < namespacePrefixes.size(); i++) {
                String s = (String) namespacePrefixes.elementAt(i);
                String nsName = (String) namespaceUris.elementAt(i);
                info.append("<ns prefix=\"").append(s).append("\" name=\"").append(nsName).append("\"/>\n");
            }

            for (int i = 0; i < inputs.size(); i++) {
                InfoAttribute inputAttr = (InfoAttribute) inputs.elementAt(i);
                info.append("<input name=\"").append(inputAttr.name).append("\" ");
                info.append("description=\"").append(StringUtil.escapeXml(inputAttr.description)).append("\" ");

                // Descriptions and defaults pass through StringUtil.escapeXml; the other fields
                // are written as stored.
                if ( !StringUtil.isEmpty(inputAttr.defaultValue))
                    info.append("default=\"").append(StringUtil.escapeXml(inputAttr.defaultValue)).append("\" ");

                if ( !StringUtil.isEmpty(inputAttr.source))
                    info.append("source=\"").append(inputAttr.source).append("\" ");

                if ( !StringUtil.isEmpty(inputAttr.style))
                    info.append("style=\"").append(inputAttr.style).append("\" ");

                if ( !StringUtil.isEmpty(inputAttr.group))
                    info.append("group=\"").append(inputAttr.group).append("\" ");

                if ( !StringUtil.isEmpty(inputAttr.dataType))
                    info.append("xs:type=\"").append(inputAttr.dataType).append("\" ");

                if ( !StringUtil.isEmpty(inputAttr.other))
                    info.append("other=\"").append(inputAttr.other).append("\" ");


                if ( !StringUtil.isEmpty(inputAttr.alias))
                    info.append("alias=\"").append(inputAttr.alias).append("\" ");
                if ( inputAttr.isKey)
                    info.append("key=\"true\" ");

                if (inputAttr.values != null && inputAttr.values.size() > 0) {
                    info.append("values=\"");

                    for (int j = 0; j < inputAttr.values.size(); j++) {
                        if (j != 0)
                            info.append(",");
                        info.append( (String) inputAttr.values.elementAt(j));
                    }
                    info.append("\" ");
                }

                info.append("required=\"");
                info.append(inputAttr.required ? "True" : "False");
                info.append("\" ");

                info.append("/>\n");
            }

            for (int i = 0; i < outputs.size(); i++) {
                InfoAttribute outputAttr = (InfoAttribute) outputs.elementAt(i);

                info.append("<output name=\"").append(outputAttr.name).append("\" ");

                if ( !StringUtil.isEmpty(outputAttr.dataType))
                    info.append("xs:type=\"").append(outputAttr.dataType).append("\" ");

                if ( !StringUtil.isEmpty(outputAttr.other))
                    info.append("other=\"").append(outputAttr.other).append("\" ");

                if ( !StringUtil.isEmpty(outputAttr.alias))
                    info.append("alias=\"").append(outputAttr.alias).append("\" ");

                info.append("description=\"").append(outputAttr.description).append("\"/>\n");
            }
        } else { // use attributes
            for (int i = 0; i < attributes.size(); i++) {
                InfoAttribute attr = (InfoAttribute) attributes.elementAt(i);
                info.append("<attr name=\"").append(StringUtil.escapeXml(attr.name)).append("\" ");
                info.append("description=\"").append(StringUtil.escapeXml(attr.description)).append("\" ");

                if ( !StringUtil.isEmpty(attr.style))
                    info.append("style=\"").append(attr.style).append("\" ");

                if ( !StringUtil.isEmpty(attr.dataType))
                    info.append("xs:type=\"").append(attr.dataType).append("\" ");

                if ( !StringUtil.isEmpty(attr.columnSize))
                    info.append("columnsize=\"").append(attr.columnSize).append("\" ");

                if ( !StringUtil.isEmpty(attr.precision))
                    info.append("precision=\"").append(attr.precision).append("\" ");

                if ( !StringUtil.isEmpty(attr.other))
                    info.append("other=\"").append(attr.other).append("\" ");

                if ( !StringUtil.isEmpty(attr.alias))
                    info.append("alias=\"").append(attr.alias).append("\" ");

                if ( attr.isKey)
                    info.append("key=\"true\" ");

                if (attr.values != null && attr.values.size() > 0) {
                    info.append("values=\"");

                    for (int j = 0; j < attr.values.size(); j++) {
                        if (j != 0)
                            info.append(",");
                        info.append(StringUtil.escapeXml((String) attr.values.elementAt(j)));
                    }
                    info.append("\" ");
                }

                info.append("/>\n");
            }
        }

        info.append("</info>");

        return info.toString();
    }

    /**
     * Builds the info-j document: name, description, a methods array and three arrays for data
     * attributes, inputs and outputs, each present even when empty. Text fields go through
     * JsonUtil.escape; key is a JSON boolean while required is written as the string 'true' or
     * 'false'.
     */
    public String toJson() {
        StringBuilder info = new StringBuilder();
        info.append("{\"name\":\"").append(JsonUtil.escape(title)).append("\",");
        info.append("\"description\":\"").append(JsonUtil.escape(getDescription())).append("\",");
        info.append("\"methods\":[");

        // Each piece ResponseUtil.splitValues returns for the comma-separated methods becomes one
        // JSON string in the array.
        String[] values = ResponseUtil.splitValues(methods, ",", true, false);
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                info.append(",");
            info.append("\"").append(JsonUtil.escape(values[i])).append("\"");
        }
        info.append("],");
        info.append("\"attrs\": [");

        for (int i = 0; i < attributes.size(); i++) {
            if (i > 0)
                info.append(",");

            InfoAttribute attr = (InfoAttribute) attributes.elementAt(i);
            info.append("{\"name\":\"").append(JsonUtil.escape(attr.name)).append("\"");
            info.append(",\"description\":\"").append(JsonUtil.escape(attr.description)).append("\"");
            info.append(",\"alias\":\"").append(JsonUtil.escape(attr.alias)).append("\"");
            info.append(",\"key\":").append(attr.isKey ? "true" : "false");
            info.append(",\"type\":\"").append(JsonUtil.escape(attr.dataType)).append("\"");

            // values appears only for attributes that have allowed values, so readers of this JSON
            // must treat it as optional.
            if (attr.values != null && attr.values.size() > 0) {
                info.append(",\"values\": [");

                for (int j = 0; j < attr.values.size(); j++) {
                    if (j != 0)
                        info.append(",");
                    info.append("\"").append(JsonUtil.escape((String) attr.values.elementAt(j))).append("\"");
                }
                info.append("]");
            }

            info.append("}");
        }

        info.append("],");
        info.append("\"inputs\": [");

        for (int i = 0; i < inputs.size(); i++) {
            if (i > 0)
                info.append(",");

            InfoAttribute inputAttr = (InfoAttribute) inputs.elementAt(i);

            info.append("{\"name\":\"").append(JsonUtil.escape(inputAttr.name)).append("\"");
            info.append(",\"description\":\"").append(JsonUtil.escape(inputAttr.description)).append("\"");
            info.append(",\"default\":\"").append(JsonUtil.escape(inputAttr.defaultValue)).append("\"");
            info.append(",\"source\":\"").append(JsonUtil.escape(inputAttr.source)).append("\"");

            info.append(",\"alias\":\"").append(JsonUtil.escape(inputAttr.alias)).append("\"");
            info.append(",\"key\":").append(inputAttr.isKey ? "true" : "false");
            info.append(",\"required\":\"").append(inputAttr.required ? "true" : "false").append("\"");
            info.append(",\"type\":\"").append(JsonUtil.escape(inputAttr.dataType)).append("\"");

            if (inputAttr.values != null && inputAttr.values.size() > 0) {
                info.append(",\"values\": [");

                for (int j = 0; j < inputAttr.values.size(); j++) {
                    if (j != 0)
                        info.append(",");
                    info.append("\"").append(JsonUtil.escape((String) inputAttr.values.elementAt(j))).append("\"");
                }
                info.append("]");
            }

            info.append("}");
        }

        info.append("],");
        info.append("\"outputs\": [");

        for (int i = 0; i < outputs.size(); i++) {
            if (i > 0)
                info.append(",");

            InfoAttribute outputAttr = (InfoAttribute) outputs.elementAt(i);

            info.append("{\"name\":\"").append(JsonUtil.escape(outputAttr.name)).append("\"");
            info.append(",\"description\":\"").append(JsonUtil.escape(outputAttr.description)).append("\"");
            info.append(",\"alias\":\"").append(JsonUtil.escape(outputAttr.alias)).append("\"");
            info.append(",\"type\":\"").append(JsonUtil.escape(outputAttr.dataType)).append("\"");
            info.append("}");
        }

        info.append("]");
        info.append("}");

        return info.toString();
    }

    /**
     * Writes the full definition back as element markup: each operation-level setting that is set,
     * then all namespaces, inputs, data attributes and outputs, whichever kind is in use. The
     * element name is qualified from errorKey, and the ns items are written as pref and name,
     * which the ns branch of onElement matches.
     */
    public String toXml() {
        StringBuilder info = new StringBuilder();
        info.append("<").append(PrefixedName.qualify(errorKey, "info")).append(" ");
        if (!StringUtil.isEmpty(title))
            info.append("title=\"").append(title).append("\" ");
        if (!StringUtil.isEmpty(description))
            info.append("description=\"").append(description).append("\" ");
        if (!StringUtil.isEmpty(url))
            info.append("url=\"").append(url).append("\" ");
        if (!StringUtil.isEmpty(style))
            info.append("style=\"").append(style).append("\" ");
        if (!StringUtil.isEmpty(link))
            info.append("link=\"").append(link).append("\" ");
        // strict is written only when true and validate only when not -1, so unset states are left
        // out.
        if (strict)
            info.append("strict=\"true\" ");
        if (!StringUtil.isEmpty(treatAs))
            info.append("treatas=\"").append(treatAs).append("\" ");
        if (!StringUtil.isEmpty(keywords))
            info.append("keywords=\"").append(keywords).append("\" ");
        if (!StringUtil.isEmpty(properties))
            info.append("properties=\"").append(properties).append("\" ");
        if (!StringUtil.isEmpty(connection))
            info.append("connection=\"").append(connection).append("\" ");
        if (!StringUtil.isEmpty(restrictUser))
            info.append("restrictuser=\"").append(restrictUser).append("\" ");
        if (!StringUtil.isEmpty(restrictRole))
            info.append("restrictrole=\"").append(restrictRole).append("\" ");

        if (validateMode != -1)
            info.append("validate=\"").append(validateMode == 1 ? "true" : "false").append("\" ");

        // otherInfo entries become other:key attributes with escaped values.
        Enumeration otherKeys = otherInfo.keys();

        while(otherKeys.hasMoreElements()) {
            String key = (String) otherKeys.nextElement();
            String value = (String) otherInfo.get(key);
            info.append("other:").append(key).append("=\"").append(StringUtil.escapeXml(value)).append("\" ");
        }

        info.append(">\n");

        for (int i = 0; i < namespacePrefixes.size(); i++) {
            String s = (String) namespacePrefixes.elementAt(i);
            String nsName = (String) namespaceUris.elementAt(i);
            info.append("<ns pref=\"").append(s).append("\" name=\"").append(nsName).append("\"/>\n");
        }

        for (int i = 0; i < inputs.size(); i++) {
            InfoAttribute inputAttr = (InfoAttribute) inputs.elementAt(i);
            info.append("<input name=\"").append(inputAttr.name).append("\" ");
            info.append("description=\"").append(StringUtil.escapeXml(inputAttr.description)).append("\" ");

            // Here a default is written whenever it is non-null, even when empty, while toInfoXml
            // skips empty defaults.
            if (inputAttr.defaultValue != null)
                info.append("default=\"").append(StringUtil.escapeXml(inputAttr.defaultValue)).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.source))
                info.append("source=\"").append(inputAttr.source).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.style))
                info.append("style=\"").append(inputAttr.style).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.group))
                info.append("group=\"").append(inputAttr.group).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.dataType))
                info.append("xs:type=\"").append(inputAttr.dataType).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.other))
                info.append("other=\"").append(inputAttr.other).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.alias))
                info.append("alias=\"").append(inputAttr.alias).append("\" ");

            if ( !StringUtil.isEmpty(inputAttr.properties))
                info.append("properties=\"").append(inputAttr.properties).append("\" ");


            if (inputAttr.isKey)
                info.append("key=\"true\" ");

            if (inputAttr.validateMode != -1)
                info.append("validate=\"").append(inputAttr.validateMode == 1 ? "true" : "false").append("\" ");

            if (inputAttr.values != null && inputAttr.values.size() > 0) {
                info.append("values=\"");

                for (int j = 0; j < inputAttr.values.size(); j++) {
                    if (j != 0)
                        info.append(",");
                    info.append((String) inputAttr.values.elementAt(j));
                }
                info.append("\" ");
            }


            info.append("required=\"").append(inputAttr.required ? "True" : "False").append("\" ");

            info.append("/>\n");
        }

        for (int i = 0; i < attributes.size(); i++) {
            InfoAttribute attr = (InfoAttribute) attributes.elementAt(i);
            info.append("<attr name=\"").append(StringUtil.escapeXml(attr.name)).append("\" ");
            info.append("description=\"").append(StringUtil.escapeXml(attr.description)).append("\" ");

            if ( !StringUtil.isEmpty(attr.style))
                info.append("style=\"").append(attr.style).append("\" ");

            if ( !StringUtil.isEmpty(attr.dataType))
                info.append("xs:type=\"").append(attr.dataType).append("\" ");

            if ( !StringUtil.isEmpty(attr.other))
                info.append("other=\"").append(attr.other).append("\" ");

            if ( !StringUtil.isEmpty(attr.alias))
                info.append("alias=\"").append(attr.alias).append("\" ");

            if ( !StringUtil.isEmpty(attr.properties))
                info.append("properties=\"").append(attr.properties).append("\" ");

            if ( !StringUtil.isEmpty(attr.columnSize))
                info.append("columnsize=\"").append(attr.columnSize).append("\" ");

            if ( !StringUtil.isEmpty(attr.scale))
                info.append("scale=\"").append(attr.scale).append("\" ");

            if ( !StringUtil.isEmpty(attr.precision))
                info.append("precision=\"").append(attr.precision).append("\" ");

            if ( !StringUtil.isEmpty(attr.references))
                info.append("reference=\"").append(attr.references).append("\" ");

            if ( !StringUtil.isEmpty(attr.defaultValue))
                info.append("default=\"").append(StringUtil.escapeXml(attr.defaultValue)).append("\" ");

            if (attr.isKey)
                info.append("key=\"true\" ");

            if (attr.isReadonly)
                info.append("readonly=\"true\" ");

            if (attr.values != null && attr.values.size() > 0) {
                info.append("values=\"");

                for (int j = 0; j < attr.values.size(); j++) {
                    if (j != 0)
                        info.append(",");
                    info.append(StringUtil.escapeXml((String) attr.values.elementAt(j)));
                }
                info.append("\" ");
            }


            info.append("required=\"").append(attr.required ? "True" : "False").append("\" ");

            info.append("/>\n");
        }

        for (int i = 0; i < outputs.size(); i++) {
            InfoAttribute outputAttr = (InfoAttribute) outputs.elementAt(i);

            info.append("<output name=\"").append(outputAttr.name).append("\" ");

            if ( !StringUtil.isEmpty(outputAttr.dataType))
                info.append("xs:type=\"").append(outputAttr.dataType).append("\" ");

            if ( !StringUtil.isEmpty(outputAttr.group))
                info.append("group=\"").append(outputAttr.group).append("\" ");

            if ( !StringUtil.isEmpty(outputAttr.columnSize))
                info.append("columnsize=\"").append(outputAttr.columnSize).append("\" ");

            if ( !StringUtil.isEmpty(outputAttr.precision))
                info.append("precision=\"").append(outputAttr.precision).append("\" ");

            if ( !StringUtil.isEmpty(outputAttr.other))
                info.append("other=\"").append(outputAttr.other).append("\" ");

            if ( !StringUtil.isEmpty(outputAttr.alias))
                info.append("alias=\"").append(outputAttr.alias).append("\" ");

            info.append("description=\"").append(outputAttr.description).append("\"/>\n");
        }

        info.append("</").append(PrefixedName.qualify(errorKey, "info")).append(">");
        return info.toString();
    }

    /**
     * Parses 'key=value' pairs separated by semicolons into a map with trimmed, lowercased keys
     * and trimmed values. Pieces without '=' are dropped and 'k=' gives an empty value. Example:
     * 'a=1; B = 2;c' gives a to 1 and b to 2. An empty string gives null, and a later duplicate
     * key replaces the earlier value.
     */
    private HashMap<String, String> parseCompileOptions(String valueString) {
        if (StringUtil.isEmpty(valueString))
            return null;

        final String SEPARATOR = ";";
        String[] values = valueString.split(SEPARATOR);
        HashMap<String, String> map = new HashMap<String, String>();

        for (String item : values) {
            if (StringUtil.isEmpty(item))
                continue;

            String key = "";
            String value = "";
            int pos = item.indexOf('=');

            if (pos > -1) {
                key = item.substring(0, pos).trim();
                if (pos + 1 < item.length()) {
                    value = item.substring(pos + 1).trim();
                }

                map.put(key.toLowerCase(), value);
            }
        }
        return map;
    }

    /**
     * Looks the name up in lowercase, matching the lowercased keys, so lookups ignore case;
     * returns null when no options were parsed, the name is empty or the key is absent.
     */
    public String getCompileOption(String name) {
        if (compileOptions == null || StringUtil.isEmpty(name))
            return null;

        if (compileOptions.containsKey(name.toLowerCase()))
            return compileOptions.get(name.toLowerCase());
        else
            return null;
    }

    /**
     * Example: with options {a=1}, asking for "A" with fallback "0" returns '1' and asking for "b"
     * returns '0'; an option stored as empty returns the empty string, not the fallback.
     */
    public String getCompileOptionOr(String name, String defaultValue) {
        String value = getCompileOption(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Takes one of the MODE values; respond compares type against them directly.
     */
    public void setType(int newType) {
        type = newType;
    }

    /**
     * Only respond applies this filter.
     */
    public void setNameFilter(String f) {
        nameFilter = f;
    }

    /**
     * Ignores null or empty input, keeping the previous methods.
     */
    public void setMethods(String s) {
        if (s != null && !s.equals(""))
            methods = s;
    }

    /**
     * Registers the node under each comma-separated operation name after
     * PlatformUtil.normalizeName; a name already registered keeps its first node. A blank list or
     * a null root adds nothing.
     */
    public void registerParseTree(String operations, ParseNode root) {
        if (PlatformUtil.isBlank(operations) || null == root)
            return;

        String[] ops = PlatformUtil.split(operations, true, ",");
        if (ops.length <= 0)
            return;

        if (null == parsedTrees)
            parsedTrees = new HashMap();

        for (int i = 0; i < ops.length; i++) {
            String op = PlatformUtil.normalizeName(ops[i]);

            if (!parsedTrees.containsKey(op))
                parsedTrees.put(op, root);
        }
    }

    /**
     * Accepts a method only when the node registered for it hangs under a top-level node holding
     * exactly one push item whose operation fits the method: get needs apiSelect alone, post
     * apiInsert or apiExecuteSP, put, merge and patch apiUpdate, and delete apiDelete alone. For
     * post and update methods one following push step is also allowed when it is apiMessageInsert
     * or apiMessageUpdate respectively. Anything else returns false.
     */
    public boolean isOperationAllowed(String method) {
        if (PlatformUtil.isBlank(method) || null == parsedTrees)
            return false;

        method = PlatformUtil.normalizeName(method);

        if (!parsedTrees.containsKey(method))
            return false;

        ParseNode root = parsedTrees.get(method).getParent();

        // The registered node's parent must itself have no parent, so only steps at the top level
        // qualify.
        if (null == root || null != root.getParent())
            return false;

        if (null == root.items || root.items.size() != 1 || !PlatformUtil.matchesName("push", root.getType()))
            return false;

        ParseNode nextNode = root.getNext();

        ParseItem item = (ParseItem)root.items.get(0);

        // The normalized method is compared with lowercase literals, so it matches only when
        // normalizeName yields those forms.
        if (method.equals("get") && item.operation.equals("apiSelect"))
            return null == nextNode;
        if (method.equals("post") && (item.operation.equals("apiInsert") || item.operation.equals("apiExecuteSP"))) {
            if (null == nextNode)
                return true;
            else if (null != nextNode.items && nextNode.items.size() == 1 && PlatformUtil.matchesName("push", nextNode.getType()))
                return PlatformUtil.matchesName(((ParseItem)nextNode.items.get(0)).operation, "apiMessageInsert");
            else
                return false;
        }

        if ((method.equals("put") || method.equals("merge") || method.equals("patch")) && item.operation.equals("apiUpdate")) {
            if (null == nextNode)
                return true;
            else if (null != nextNode.items && nextNode.items.size() == 1 && PlatformUtil.matchesName("push", nextNode.getType()))
                return PlatformUtil.matchesName(((ParseItem)nextNode.items.get(0)).operation, "apiMessageUpdate");
            else
                return false;
        }

        if (method.equals("delete") && item.operation.equals("apiDelete"))
            return null == nextNode;

        return false;
    }

    /**
     * Counts distinct normalized method names, not distinct nodes, since one node can be
     * registered under several names.
     */
    public int getParseTreeCount() {
        return null == parsedTrees ? 0 : parsedTrees.size();
    }

    public String getMethods() {
        return methods;
    }
    
    public String getErrorKey() {
    	return this.errorKey;
    }

    /**
     * Returns false when the value, after StringUtil.unescapeHtml and lowercasing, contains
     * '<script' or '<iframe'. Null values and values under 7 characters, the length of either
     * marker, return true without decoding. Example: '<IFRAME src=x>' lowercases to contain
     * '<iframe' and returns false; 'hello' is too short and returns true.
     */
    private static boolean isSafeValue(String value) {
        if (value == null || value.length() < 7)
            return true;

        String decoded = StringUtil.unescapeHtml(value).toLowerCase();
        if (decoded.contains("<script") || decoded.contains("<iframe"))
            return false;

        return true;
    }

}
