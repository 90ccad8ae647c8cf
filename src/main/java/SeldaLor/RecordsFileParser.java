/*
 * Reads a text structure definition with RecordsTokenizer into a RecordStructure. readStructure
 * first tags the structure from the file name, then scans for "from" followed by a name starting
 * with "records". It loads record definitions from that name plus ".py" in the same directory,
 * then reads one segment from "structure = [ ... ]". Record definitions are a "recorddefs = { ...
 * }" map of records, each a bracketed list of elements, and segments are braced key-value lists
 * that may nest through LEVEL. The readers return null at end of input or at a closing bracket, so
 * the calling loop stops there.
 */
package SeldaLor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

class RecordsFileParser extends ParserBase
{
    //two file name patterns are recognized
    static RegexPattern legacyFileNamePattern = new RegexPattern("(\\d{3,3})(\\d{5,5})\\d\\.py");
    /**
     * Group 1 becomes the file prefix and group 2 the code, both upper-cased. "123456789.py"
     * matches the first pattern with prefix "123" and code "45678", and "abcdefGH12xy.py" matches
     * the second with "ABCDEF" and "GH12".
     */
    static RegexPattern modernFileNamePattern = new RegexPattern("(\\w{6,6})([a-zA-Z0-9]{4,4})\\w\\w\\.py");

    /**
     * Reads the whole records file structure.
     *
     * @param xflFileName       structure file name
     * @return - parsed records defined in the file, and their stucture 
     */
    public static RecordStructure parseFile(String xflFileName)
    {
        File xflFile = new File(xflFileName);
        RecordsTokenizer stream = null;
        try
        {
            // The tokenizer is closed in finally whether reading succeeds or fails, and an
            // IOException is rethrown unchecked inside a WrappedException.
            stream = new RecordsTokenizer(new FileInputStream(xflFile));
            return readStructure(stream, xflFile);
        }
        catch (IOException e)
        {
            throw new WrappedException(e);
        }
        finally
        {
            if (stream != null)
            {
                stream.close();
            }
        }
    }
    
    protected static ElementDef readElement(RecordsTokenizer parser)
    {
        if (parser.isAtEnd())
        {
            return null; // unexpected eof
        }

        // An element starts with '[', which is consumed. A ']' in its place ends the enclosing
        // list and is used up here, so an empty list "[]" works.
        String s = parser.nextToken();
        if (parser.tokenEquals(s, "["))
        {
            s = parser.nextToken();
        }
        else if (parser.tokenEquals(s, "]"))
        {
            return null; // no more elements
        }

        parser.checkToken(s, "element name");
        ElementDef element = new ElementDef();

        element.setName(s);
        parser.expect(parser.nextToken(), ",");

        // Usage is stored as the first character of its token.
        element.setUsage(parser.requireNextToken("element usage").charAt(0));
        parser.expect(parser.nextToken(), ",");

        s = parser.requireNextToken("element max length, '(' or '['");
        // A nested list replaces length and type: the sub-elements are read, then ']' closes this
        // element. Example: [ADDR, M, [[LINE, M, 35, AN], [CITY, M, (2, 30), AN]]].
        if (parser.tokenEquals(s, "["))
        {
            readElementList(element, parser);
            parser.expect(parser.nextToken(), "]");
            return element;
        }

        // The length is either one number for the maximum or "(min, max)"; both pass through
        // ParseUtil.toInt.
        if (parser.tokenEquals(s, "("))
        {
            element.setMinLength(ParseUtil.toInt(parser.requireNextToken("element min length")));
            parser.expect(parser.nextToken(), ",");

            element.setMaxLength(ParseUtil.toInt(parser.requireNextToken("element max length")));
            parser.expect(parser.nextToken(), ")");
        }
        else
        {
            element.setMaxLength(ParseUtil.toInt(s));
        }

        parser.expect(parser.nextToken(), ",");
        s =  parser.nextToken();
        parser.checkToken(s, "element data type");
        element.setDataType(s);

        parser.expect(parser.nextToken(), "]");
        return element;
    }

    private static void readElementList(ElementDef element, RecordsTokenizer parser)
    {
        // Elements are separated by ','. The list ends at a ']' read after an element, or at a ']'
        // that readElement reads in place of one.
        while (true)
        {
            ElementDef e = readElement(parser);
            if (e == null)
            {
                break;
            }
            element.addElement(e);

            String s = parser.nextToken();
            if (parser.tokenEquals(s, "]"))
            {
                break;
            }
            parser.expect(s, ",");
        }
    }
    
    public static Hashtable readRecordDefsFile(File file) throws IOException
    {
        RecordsTokenizer stream = null;
        Hashtable defs;
        // The tokenizer is created before try, so it is closed only once it exists; close runs
        // even if reading throws.
        stream = new RecordsTokenizer(new FileInputStream(file));
        try
        {
            defs = readRecordDefs(stream);
        }
        finally
        {
            stream.close();
        }
        return defs;
    }
    
    public static Hashtable readRecordDefs(RecordsTokenizer parser)
    {
        Hashtable defs = new Hashtable();
        RecordDef def = null;

        // we need to get the records defs first
        String s;
        // Tokens before the "recorddefs" keyword are skipped, each passed through checkToken with
        // that label.
        do
        {
            s = parser.nextToken();
            parser.checkToken(s, "recorddefs");
        }
        while (!parser.tokenEquals(s, "recorddefs"));

        parser.expect(parser.nextToken(), "=");

        parser.expect(parser.nextToken(), "{");

        while (true)
        {
            // read a record def
            def = readRecord(parser);
            if (def == null)
            {
                break;
            }
            // Definitions are keyed by record name through NetFileUtil.mapPut.
            NetFileUtil.mapPut(defs, def.getName(), def);
            // After each record comes ',' for another or '}' to close the map. readRecord also
            // returns null at '}', so "{}" gives an empty table.
            s = parser.requireNextToken(", or }");
            if (parser.tokenEquals(s, "}"))
            {
                break;
            }
            parser.expect(s, ",");
        }
        return defs;
    }

    public static RecordDef readRecord(RecordsTokenizer parser)
    {
        if (parser.isAtEnd())
        {
            return null; // unexpected eof
        }

        String name = parser.nextToken();
        // An empty token or '}' signals the end of the record list.
        if (ParseUtil.isEmpty(name) || parser.tokenEquals(name, "}"))
        {
            return null; // end of stream or list terminator
        }

        String recordName = name;
        parser.expect(parser.nextToken(), ":");

        RecordDef record = new RecordDef(recordName);

        name = parser.nextToken();
        parser.expect(parser.nextToken(), "[");

        String terminator;
        // Elements are read until a ']' follows one or readElement returns null.
        while (true)
        {
            ElementDef element = readElement(parser);
            if (element == null)
            {
                break; // no more elements
            }
            record.addElement(element);
            terminator = parser.requireNextToken(", or ]");
            if (parser.tokenEquals(terminator, "]"))
            {
                break;
            }
            parser.expect(terminator, ",");
        }

        return record;
    }

    /**
     * Reads a segment definition, including its nested levels, from the
     * parser's stream.
     *
     * @param parser    Tokenizer of the structure
     */
    public static SegmentDef readSegment(RecordsTokenizer parser)
    {
        if (parser.isAtEnd())
        {
            return null; // unexpected eof
        }

        String name = parser.nextToken();
        // A segment is "{key: value, ...}", with the opening brace consumed here; a ']' instead
        // ends a LEVEL list or the structure.
        if (parser.tokenEquals(name, "{"))
        {
            name = parser.nextToken();
        }
        else if (parser.tokenEquals(name, "]"))
        {
            return null; // no more segments
        }

        SegmentDef segment = new SegmentDef();
        while (true)
        {
            parser.expect(parser.nextToken(), ":");
            // Keys match case-insensitively: ID sets the tag, MIN and MAX set the occurrence
            // counts, and LEVEL reads nested segments into this one.
            if (name.equalsIgnoreCase("ID"))
            {
                segment.setTag(parser.requireNextToken("segment tag"));
            }
            else if (name.equalsIgnoreCase("MIN"))
            {
                segment.setMinOccurs(ParseUtil.toInt(parser.requireNextToken("min occurs")));
            }
            else if (name.equalsIgnoreCase("MAX"))
            {
                segment.setMaxOccurs(ParseUtil.toInt(parser.requireNextToken("max occurs")));
            }
            else if (name.equalsIgnoreCase("LEVEL"))
            {
                readSegmentLevels(parser, segment);
            }
            // '}' ends the segment; otherwise a ',' must come before the next key.
            name = parser.nextToken();
            if (parser.tokenEquals(name, "}"))
            {
                break;
            }
            parser.expect(name, ",");
            name = parser.requireNextToken("field name");
        }

        return segment;
    }

    private static void readSegmentLevels(RecordsTokenizer parser, SegmentDef segment)
    {
        String name = null;
        // Levels are a bracketed list of segments that ends at a ']' after a segment, or when
        // readSegment returns null.
        parser.expect(parser.nextToken(), "[");
        while (true)
        {
            SegmentDef subSeg = readSegment(parser);
            if (subSeg == null)
            {
                break; // no more segments
            }
            segment.addSegment(subSeg);
            name = parser.requireNextToken(", or ]");
            if (parser.tokenEquals(name, "]"))
            {
                break;
            }
        }
    }

    private static RecordStructure readStructure(RecordsTokenizer parser, File xflFile)
            throws IOException
    {
        RecordStructure structure = new RecordStructure();
        // The file name is matched first, so name format, prefix and code are set before any token
        // is read.
        applyFileNamePattern(structure, xflFile.getName());

        String name = null;

        // first read the out-of-line record def file name
        while (true)
        {
            // Tokens are scanned until "from". The following name is used only if it starts with
            // "records"; otherwise scanning continues.
            if (!parser.tokenEquals("from", parser.requireNextToken("records file name")))
            {
                continue;
            }

            String fileName = parser.requireNextToken("import file name");
            if (fileName.startsWith("records"))
            {
                // The definitions file sits beside the structure file and is named by the import
                // plus ".py".
                structure.setRecordDefs(readRecordDefsFile(new File(xflFile.getParent(),
                                                        fileName + ".py")));
                break;
            }
        }

        if (1 == 0)
        {
            throw ParseUtil.error(
                    "Could not locate import statement for records file.");
        }

        // we need to get the structure def
        do
        {
            // Skips to the "structure" keyword, then expects "= [" and a single segment.
            name = parser.nextToken();
            parser.checkToken(name, "structure");
        }
        while (!parser.tokenEquals(name, "structure"));

        parser.expect(parser.nextToken(), "=");

        // need to get the 1 segment
        parser.expect(parser.nextToken(), "[");

        SegmentDef segment = readSegment(parser);

        structure.setSegment(segment);

        // find out if there's a ]
        name = parser.nextToken();
        // One trailing ',' is allowed before the closing ']'.
        if (name.equals(","))
        {
            name = parser.nextToken();
        }
        parser.expect(name, "]");

        return structure;
    }
    
    private static void applyFileNamePattern(RecordStructure structure, String fileName)
    {
        // Each shared static pattern is locked while its matcher is made and used, so parallel
        // parses take turns. The legacy pattern is tried first and the first match wins; a name
        // matching neither leaves the structure's name fields unchanged.
        synchronized (legacyFileNamePattern)
        {
            RegexMatcher matcher = legacyFileNamePattern.matcher(fileName);
            if (matcher.matches())
            {
                // Format 0 marks the legacy pattern; the modern pattern sets 1.
                structure.setNameFormat(0);
                structure.setFilePrefix(matcher.group(1).toUpperCase());
                structure.setFileCode(matcher.group(2).toUpperCase());
                return;
            }
        }

        synchronized (modernFileNamePattern)
        {
            RegexMatcher matcher = modernFileNamePattern.matcher(fileName);
            if (matcher.matches())
            {
                structure.setNameFormat(1);
                structure.setFilePrefix(matcher.group(1).toUpperCase());
                structure.setFileCode(matcher.group(2).toUpperCase());
                return;
            }
        }
    }
}
