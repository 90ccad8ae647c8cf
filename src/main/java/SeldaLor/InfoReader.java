/*
 * Parses script and info text in one left-to-right pass in parseString, which the file, URL and
 * parseScript entry points feed with a decoded string. A stack of open elements and a parallel
 * stack of their start offsets grow on each start tag and shrink on each end tag, and each popped
 * element takes its source text from its start offset. Errors go through fail, which reports to
 * the handler and then either throws in strict mode or returns a fallback index so scanning goes
 * on. Each parse replaces the tree that getDocument and getElements read.
 */
package SeldaLor;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Vector;

/**
 * The lenient XML reader of scripts and info definitions. It takes what scripts contain and a
 * strict XML parser rejects: unquoted attribute values (output=out, value=[_input.File]), spaces
 * around '=', undeclared prefixes (xs:, other:) and attributes without a value (taken as "true").
 * Without strict mode, end tags that do not match are skipped and open elements are closed at the
 * end; in strict mode they are errors. It builds a tree of ScriptNodes and, with a handler,
 * reports each element start with its attributes in root.
 */
public class InfoReader {
    private final ParseHandler handler;
    private final Object owner;
    private boolean strict;
    /** While a handler is told of an element: a node whose items are the element's attributes as ParseItems. */
    public ParseNode root;
    private ScriptNode document;

    public InfoReader(ParseHandler handler, Object owner) {
        this.handler = handler;
        this.owner = owner;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The last document read: a node named "#document" whose children are the top elements. */
    public ScriptNode getDocument() {
        return document;
    }

    /** Reads a script's text into its tree, leniently. */
    public static ScriptNode parseScript(String text) throws InfoException {
        // No handler here, so no callbacks are made; comments and declarations are not stored as
        // nodes, so "<!-- c --><rsb:script/>" returns the rsb:script element.
        InfoReader r = new InfoReader(null, null);
        r.parseString(text);
        for (ScriptNode c : r.document.children) {
            if (!c.isText()) {
                return c;
            }
        }
        throw new InfoException("rsb:script", "The script holds no element.");
    }

    public void parseFile(String path) throws InfoException {
        try {
            // The whole file is read into memory and decoded as UTF-8 before parsing; a read
            // failure becomes an InfoException carrying the cause.
            parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new InfoException("rsb:script", "Cannot read " + path + ": " + ErrorFactory.describe(e), e);
        }
    }

    public void parseUrl(String url) throws InfoException {
        try (InputStream in = new URL(url).openStream()) {
            parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new InfoException("rsb:script", "Cannot read " + url + ": " + ErrorFactory.describe(e), e);
        }
    }

    public void parseString(String text) throws InfoException {
        String s = text == null ? "" : text;
        document = new ScriptNode("#document", 1, 1);
        // The two stacks stay the same size: each open element has its start offset at the same
        // depth, and the document sits at the bottom with offset 0.
        Deque<ScriptNode> open = new ArrayDeque<>();
        Deque<Integer> starts = new ArrayDeque<>();
        open.push(document);
        starts.push(0);
        if (handler != null) {
            handler.onStart("UTF-8");
        }
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c != '<') {
                int end = s.indexOf('<', i);
                end = end < 0 ? n : end;
                // Text runs up to the next '<' or the end and has its entities replaced before it
                // is stored.
                String t = decode(s.substring(i, end));
                addText(open.peek(), t, s, i);
                i = end;
            } else if (s.startsWith("<!--", i)) {
                int end = s.indexOf("-->", i + 4);
                // Without strict mode fail returns n, so the rest of the text becomes the comment
                // and Math.min keeps indexes in range; CDATA, declarations and end tags below work
                // the same way.
                end = end < 0 ? fail(s, i, "An unclosed comment.", n) : end;
                if (handler != null) {
                    handler.onComment(s.substring(i + 4, Math.min(end, n)));
                }
                i = Math.min(n, end + 3);
            } else if (s.startsWith("<![CDATA[", i)) {
                int end = s.indexOf("]]>", i + 9);
                end = end < 0 ? fail(s, i, "An unclosed CDATA section.", n) : end;
                String t = s.substring(i + 9, Math.min(end, n));
                if (handler != null) {
                    handler.onCdata(t);
                }
                addText(open.peek(), t, s, i);
                i = Math.min(n, end + 3);
            } else if (s.startsWith("<?", i) || s.startsWith("<!", i)) {
                int end = s.indexOf('>', i);
                end = end < 0 ? fail(s, i, "An unclosed declaration.", n) : end;
                if (handler != null && s.startsWith("<!DOCTYPE", i)) {
                    handler.onDoctype(s.substring(i, end));
                }
                i = Math.min(n, end + 1);
            } else if (s.startsWith("</", i)) {
                int end = s.indexOf('>', i);
                end = end < 0 ? fail(s, i, "An unclosed end tag.", n) : end;
                String name = s.substring(i + 2, Math.min(end, n)).trim();
                i = Math.min(n, end + 1);
                boolean found = false;
                // The open stack is searched first so that a stray end tag closes nothing; names
                // compare ignoring case, and the document itself is never matched.
                for (ScriptNode o : open) {
                    if (o != document && o.getQualifiedName().equalsIgnoreCase(name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (strict) {
                        fail(s, i, "The end tag </" + name + "> closes no open element.", 0);
                    }
                    // Without strict mode the stray end tag is dropped with no call to the
                    // handler.
                    continue;
                }
                // Pops down to the matching element, closing the ones above it too: for
                // "<a><b></a>", b is popped first with source "<b></a>" (offsets 3 to 10), then a.
                while (true) {
                    ScriptNode o = open.pop();
                    int start = starts.pop();
                    o.source = s.substring(start, i);
                    if (o.getQualifiedName().equalsIgnoreCase(name)) {
                        break;
                    }
                    if (strict) {
                        fail(s, i, "The element <" + o.getQualifiedName() + "> is not closed.", 0);
                    }
                }
            } else {
                int start = i;
                int[] pos = {i + 1};
                String name = readName(s, pos);
                // A '<' followed by no name character, as in "a < b", is kept as a literal '<' in
                // the text.
                if (name.isEmpty()) {
                    if (strict) {
                        fail(s, i, "A '<' that starts no tag.", 0);
                    }
                    addText(open.peek(), "<", s, i);
                    i++;
                    continue;
                }
                ScriptNode node = new ScriptNode(name, line(s, i), column(s, i));
                boolean selfClosing = readAttributes(s, pos, node);
                i = pos[0];
                node.selfClosing = selfClosing;
                node.parentNode = open.peek();
                open.peek().children.add(node);
                open.peek().add(node);
                // Each attribute is passed to onAttribute, then root is set to the attribute list
                // before onElement, so the handler can read root during that call.
                if (handler != null) {
                    ParseNode items = new ParseNode(node.name, node.getLine(), node.getColumn());
                    for (String[] a : node.attributes) {
                        items.items.add(new ParseItem(a[0], a[1], node.name));
                        handler.onAttribute(a[0], a[1]);
                    }
                    root = items;
                    handler.onElement(node.prefix.isEmpty() ? "" : node.prefix, node.name, s.substring(start, i), selfClosing);
                }
                // A self-closing element gets its source at once and is never pushed; others wait
                // on the stack for their end tag.
                if (selfClosing) {
                    node.source = s.substring(start, i);
                } else {
                    open.push(node);
                    starts.push(start);
                }
            }
        }
        // Elements still open at the end get source running to the end of the text; only strict
        // mode reports them, by throwing at the first one.
        while (open.size() > 1) {
            ScriptNode o = open.pop();
            o.source = s.substring(starts.pop());
            if (strict) {
                fail(s, n, "The element <" + o.getQualifiedName() + "> is not closed.", 0);
            }
        }
        document.source = s;
        if (handler != null) {
            handler.onEnd("");
        }
    }

    private void addText(ScriptNode parent, String t, String s, int at) {
        // Whitespace-only text, such as indentation between tags, makes no node; other text is
        // kept untrimmed.
        if (t.trim().isEmpty()) {
            return;
        }
        ScriptNode text = new ScriptNode("#text", line(s, at), column(s, at));
        text.text = t;
        parent.children.add(text);
        if (handler != null) {
            handler.onText(t);
        }
    }

    /**
     * Reports to the handler first, then throws in strict mode; otherwise returns fallback, which
     * callers use as the next index or ignore.
     */
    private int fail(String s, int at, String message, int fallback) throws InfoException {
        if (handler != null) {
            handler.onError(line(s, at), message);
        }
        if (strict) {
            throw new InfoException("rsb:script", message + " (line " + line(s, at) + ", column " + column(s, at) + ")");
        }
        return fallback;
    }

    private static String readName(String s, int[] pos) {
        int i = pos[0];
        // A name ends at whitespace or any of = / > " ' <, so in "<rsb:set/>" the name is rsb:set.
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "=/>\"'<".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String name = s.substring(pos[0], i);
        pos[0] = i;
        return name;
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    /** Reads attributes up to the end of the tag; true when the tag closes itself. */
    private boolean readAttributes(String s, int[] pos, ScriptNode node) throws InfoException {
        while (true) {
            skipSpace(s, pos);
            // The text ends inside the tag; returning true marks the element self-closing so it is
            // never pushed.
            if (pos[0] >= s.length()) {
                fail(s, pos[0], "The tag <" + node.getQualifiedName() + "> is not closed.", 0);
                return true;
            }
            char c = s.charAt(pos[0]);
            if (c == '>') {
                pos[0]++;
                return false;
            }
            // A '/' closes the tag only when '>' follows; any other '/' gives an empty name below.
            if (c == '/' && pos[0] + 1 < s.length() && s.charAt(pos[0] + 1) == '>') {
                pos[0] += 2;
                return true;
            }
            String name = readName(s, pos);
            if (name.isEmpty()) {
                fail(s, pos[0], "An unexpected '" + c + "' in <" + node.getQualifiedName() + ">.", 0);
                pos[0]++;
                continue;
            }
            skipSpace(s, pos);
            String value = "true";
            if (pos[0] < s.length() && s.charAt(pos[0]) == '=') {
                pos[0]++;
                skipSpace(s, pos);
                char q = pos[0] < s.length() ? s.charAt(pos[0]) : '>';
                if (q == '"' || q == '\'') {
                    int end = s.indexOf(q, pos[0] + 1);
                    if (end < 0) {
                        fail(s, pos[0], "An unclosed attribute value in <" + node.getQualifiedName() + ">.", 0);
                        end = s.length();
                    }
                    value = decode(s.substring(pos[0] + 1, end));
                    pos[0] = Math.min(s.length(), end + 1);
                } else {
                    int start = pos[0];
                    // An unquoted value ends only at whitespace or '>', so brackets, quotes and
                    // dots stay in it, as in value=[_input.File].
                    while (pos[0] < s.length() && !Character.isWhitespace(s.charAt(pos[0])) && s.charAt(pos[0]) != '>') {
                        pos[0]++;
                    }
                    int end = pos[0];
                    // "item=out/>": the slash closes the tag and is not part of the value
                    if (end > start && s.charAt(end - 1) == '/' && end < s.length() && s.charAt(end) == '>') {
                        end--;
                        pos[0] = end;
                    }
                    value = decode(s.substring(start, end));
                }
            }
            node.attributes.add(new String[] {name, value});
        }
    }

    /** Replaces the XML entities and character references. */
    static String decode(String t) {
        if (t.indexOf('&') < 0) {
            return t;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            int semi = c == '&' ? t.indexOf(';', i) : -1;
            // A reference is taken only when a ';' follows within 10 characters of the '&'; for
            // "&amp;" the gap is 4. Otherwise the '&' is copied as is.
            if (semi > i && semi - i <= 10) {
                String e = t.substring(i + 1, semi);
                String r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : null;
                if (r == null && e.startsWith("#")) {
                    try {
                        // Hex after "#x", decimal after "#": "#x41" and "#65" both give "A"; a bad
                        // number or code point throws IllegalArgumentException and the text is
                        // copied unchanged.
                        r = new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
                    } catch (IllegalArgumentException ex) {
                        r = null;
                    }
                }
                if (r != null) {
                    sb.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static int line(String s, int at) {
        // Lines count from 1: one plus the newlines before at. Each call rescans from the start of
        // the text.
        int line = 1;
        for (int i = 0; i < at && i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static int column(String s, int at) {
        // Columns count from 1: with no earlier newline lastIndexOf gives -1, so at 0 gives column
        // 1; in "ab\n<x" the '<' at 3 gives 3 - 2 = 1.
        int nl = s.lastIndexOf('\n', Math.max(0, at - 1));
        return at - nl;
    }

    public Object getOwner() {
        return owner;
    }

    /** The top elements of the last document. */
    public Vector getElements() {
        // A new Vector on each call, holding only element children; a parse must come first, as
        // document is set only by parseString.
        Vector v = new Vector();
        for (ScriptNode c : document.children) {
            if (!c.isText()) {
                v.add(c);
            }
        }
        return v;
    }
}
