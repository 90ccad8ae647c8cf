package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The formatters through FormatterEvaluator, one test per family, and the rules they share. */
class FormatterTest {
    private final RequestContext ctx = new RequestContext();
    private final ParamSet item = new ParamSet("_input");

    /** "[attr | formatter(params)]" on the item. */
    private String f(String attr, String formatter, String... params) throws ConnectorException {
        Vector<ParamExpression> args = null;
        if (params.length > 0) {
            args = new Vector<>();
            for (String p : params) {
                args.add(ParamExpression.literal(p));
            }
        }
        FormatterEvaluator e = formatter == null
            ? new FormatterEvaluator(null, "[" + attr + "]")
            : new FormatterEvaluator(formatter, args, "[" + attr + " | " + formatter + "]", null);
        return e.evaluate(ctx, item, false, attr, 2);
    }

    /** The formatter applied to one value. */
    private String v(String value, String formatter, String... params) throws ConnectorException {
        item.set("v", value);
        return f("v", formatter, params);
    }

    private String error(String value, String formatter, String... params) {
        return assertThrows(EvaluationException.class, () -> v(value, formatter, params)).getMessage();
    }

    @Test
    void proofExpressions(@TempDir Path dir) throws Exception {
        item.set("name", "smith");
        item.set("n", "0.56");
        item.set("d", "2024-02-28");
        item.set("a", "1");
        item.set("s", "abc");
        Path file = Files.writeString(dir.resolve("x.txt"), "hello");
        item.set("p", file.toString());
        assertEquals("SMITH", f("name", "toupper"));
        assertEquals("0.6", f("n", "round", "1"));
        assertEquals("2024-02-29", f("d", "dateadd", "day", "1"));
        assertEquals("none", f("missing", "def", "none"));
        assertEquals("yes", f("a", "ifequal", "1", "yes", "no"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", f("s", "md5hash"));
        assertEquals("true", f("p", "fileexists"));
        String msg = error("ten", "multiply", "2");
        assertTrue(msg.contains("multiply") && msg.contains("'ten' is not a valid number"), msg);
    }

    @Test
    void math() throws Exception {
        assertEquals("6.5", v("4", "add", "2.5"));
        assertEquals("7", v("10", "subtract", "3"));
        assertEquals("11", v("10", "mathadd"));
        assertEquals("2.5", v("10", "divide", "4"));
        assertEquals("2.5", v("10", "div", "4"));
        assertTrue(error("1", "divide", "0").contains("Division by zero"));
        assertEquals("1", v("10", "modulus", "3"));
        assertEquals("1024", v("2", "pow", "10"));
        assertEquals("3", v("-3", "abs"));
        assertEquals("-2", v("-2.5", "ceiling"));
        assertEquals("-3", v("-2.5", "floor"));
        assertEquals("3.14", v("3.14159", "decimal"));
        assertEquals("25%", v("0.25", "percentage"));
        assertEquals("$1,234.50", v("1234.5", "currency"));
        assertEquals("ff", v("255", "toradix"));
        assertEquals("1.2 MB", v("1234567", "readablesize"));
        assertEquals("14", v("2+3*4", "expr"));
        assertEquals("18", v("(1+2)^2", "expr", "*2"));
        assertTrue(error("2+", "expr").contains("Missing number"));
        int r = Integer.parseInt(v("", "rand", "5", "7"));
        assertTrue(r >= 5 && r <= 7);
        assertEquals("5", v("hello", "getlength"));
    }

    @Test
    void arraysTakeAllValues() throws Exception {
        for (String n : new String[] {"3", "1", "4", "1", "5"}) {
            item.addValue("n", n);
        }
        assertEquals("14", f("n", "arraysum"));
        assertEquals("1", f("n", "arraymin"));
        assertEquals("5", f("n", "arraymax"));
        assertEquals("2.8", f("n", "arrayaverage"));
        assertEquals("3", f("n", "arraymedian"));
        assertEquals("1", f("n", "arraymode"));
        assertEquals("3", f("n", "arrayfind", "4"));
        assertEquals("5", f("n", "count"));
        assertEquals("3,1,4,1,5", f("n", "implode", ","));
        assertEquals("0", f("missing", "count"));
        assertEquals("0", f("missing", "arraysum"));
    }

    @Test
    void compareAndLogic() throws Exception {
        assertEquals("true", v("a", "equals", "a"));
        assertEquals("false", v("a", "notequals", "a"));
        assertEquals("big", v("10", "greaterthan", "9", "big", "small"));
        assertEquals("true", v("abc", "lessthan", "abd"));
        assertEquals("true", v("5", "isbetween", "1", "10"));
        assertEquals("-1", v("2", "compare", "10"));
        assertEquals("true", v("yes", "or", "0"));
        assertEquals("false", v("1", "and", "no"));
        assertEquals("", v("false", "iftrue", "on"));
        assertEquals("y", v("ab12", "ifmatches", "\\d+", "y", "n"));
        assertEquals("true", v("", "empty"));
        assertEquals("", f("missing", "allownull"));
        assertEquals("true", v("abc", "startswith", "ab"));
        assertEquals("true", v("abc", "contains", "b"));
        assertEquals("true", v("abcé", "isalphabetic"));
        assertEquals("false", v("ab1", "isalpha"));
        assertEquals("true", v("ab1", "isalphanum"));
        assertEquals("true", v("123", "isdigit"));
        assertEquals("true", v("ab1", "islower"));
        assertEquals("false", v("123", "isupper"));
        assertEquals("true", v("-1.5e3", "isnumeric"));
        assertEquals("true", v("2000", "isleap"));
        assertEquals("false", v("1900-06-01", "isleap"));
        assertTrue(error("a", "equals").contains("required"));
    }

    @Test
    void strings() throws Exception {
        assertEquals("Hello world", v("hello world", "capitalize"));
        assertEquals("Hello World", v("hello world", "capitalizeall"));
        assertEquals("-ab--", v("ab", "center", "5", "-"));
        assertEquals("ab...", v("ab", "ljust", "5", "."));
        assertEquals("   ab", v("ab", "rjust", "5"));
        assertEquals("2", v("abcabc", "find", "c"));
        assertEquals("5", v("abcabc", "rfind", "c"));
        assertEquals("abXc", v("abc", "insert", "2", "X"));
        assertEquals("ac", v("abc", "remove", "1", "1"));
        assertEquals("xbx", v("aba", "replace", "a", "x"));
        assertEquals("bc", v("abcd", "substring", "1", "2"));
        assertEquals("cd", v("abcd", "rsubstring", "2"));
        assertEquals("b", v("a,b,c", "split", ",", "2"));
        assertEquals("c", v("a,b,c", "rsplit", ",", "1"));
        assertEquals("a-b", v("a", "join", "b", "-"));
        assertEquals("x  ", v("  x  ", "trimstart"));
        assertEquals("x", v("--x--", "trim", "-"));
        assertEquals("abc...", v("abcdefgh", "truncate", "6", "..."));
        assertEquals("ab", v("a1-b2", "toalpha"));
        assertEquals("abc", v(" a b\tc ", "nowhitespace"));
        assertEquals("a   b", v("a\tb", "expandtabs", "4"));
        assertEquals("one two\nthree", v("one two three", "wordwrap", "8"));
        assertEquals("a\\.b", v("a.b", "escapecharacter", "."));
        assertEquals("42", v("id=42;", "match", "id=(\\d+)", "1"));
        assertEquals("x-1", v("x1", "regexreplace", "(\\d)", "-$1"));
        assertEquals("a & b", v("<p>a &amp; <b>b</b></p><script>x()</script>", "striphtml"));
        assertEquals("00042", v("42", "print", "%05d"));
        assertEquals(12, v("", "randomtext", "12").length());
        assertTrue(v("", "guid").matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals("1;2", v("<r><i>1</i><i>2</i></r>", "flattenxml", "/r/i", ";"));
        assertTrue(error("abc", "substring", "9").contains("outside"));
    }

    @Test
    void encodings() throws Exception {
        assertEquals("it\\'s \\\"x\\\"\\n", v("it's \"x\"\n", "jsescape"));
        assertEquals("it's \\\"x\\\"", v("it's \"x\"", "jsonescape"));
        assertEquals("it''s", v("it's", "sqlescape"));
        assertEquals("\"a,b\"", v("a,b", "csvescape"));
        assertEquals("a\\tb", v("a\tb", "tsvescape"));
        assertEquals("a\\|b", v("a|b", "psvescape"));
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", v("<a href=\"x\">&", "htmlencode"));
        assertEquals("<é>", v("&lt;&#233;&#x3e;", "htmldecode"));
        assertEquals("&apos;", v("'", "xmlencode"));
        assertEquals("a%20b%2Fc%C3%A9", v("a b/cé", "urlencode"));
        assertEquals("a b/cé", v("a%20b%2Fc%C3%A9", "urldecode"));
        assertEquals("aGVsbG8=", v("hello", "base64encode"));
        assertEquals("hello", v("aGVsbG8=", "base64decode"));
        assertTrue(error("%%%", "base64decode").contains("base64"));
    }

    @Test
    void hashes() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", v("abc", "sha1hash"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", v("abc", "sha2hash"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            v("The quick brown fox jumps over the lazy dog", "hmacsha256", "key"));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", v("abc", "md5hash", "base64"));
        assertEquals("3421780262", v("123456789", "checksum"));
        assertTrue(error("abc", "sha2hash", "100").contains("224, 256, 384 or 512"));
    }

    @Test
    void dates() throws Exception {
        assertEquals("02/29/2024", v("2024-02-29T10:20:30", "date", "MM/dd/yyyy"));
        assertEquals("2024-03-05T00:00:00", v("05.03.2024", "todate", "dd.MM.yyyy"));
        assertEquals("2024-03-05T15:15:00", v("03/05/2024 03:15 PM", "todate", "MM/dd/yyyy hh:mm a"));
        assertEquals("2024-01-31T12:00:00", v("2024-01-31T10:00:00", "dateadd", "hh", "2"));
        assertEquals("2024-02-29", v("2024-01-31", "dateadd", "month", "1"));
        assertEquals("3", v("2024-03-04", "datediff", "day", "2024-03-01"));
        assertEquals("4", v("2024-03-04", "day"));
        assertEquals("3", v("2024-03-04", "month"));
        assertEquals("2024", v("2024-03-04", "year"));
        assertEquals("Monday", v("2024-03-04", "dayofweek"));
        assertEquals("64", v("2024-03-04", "dayofyear"));
        assertEquals("March", v("3", "tomonth"));
        assertEquals("2024-03-04T08:00:00Z", v("2024-03-04T10:00:00+02:00", "toutc"));
        assertEquals("116444736000000000", v("1970-01-01T00:00:00Z", "tofiletime"));
        assertEquals("1970-01-01T00:00:01Z", v("116444736010000000", "fromfiletime"));
        assertTrue(v("", "utcnow").endsWith("Z"));
        assertTrue(error("tomorrow", "day").contains("not a valid date"));
        assertTrue(error("2024-03-04", "dateadd", "fortnight", "1").contains("Unknown date part"));
    }

    @Test
    void files(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("report.final.csv"), "12345");
        String p = file.toString();
        assertEquals("true", v(dir.toString(), "direxists"));
        assertEquals("false", v(p + ".gone", "fileexists"));
        assertEquals("5", v(p, "filesize"));
        assertEquals(".csv", v(p, "getfileext"));
        assertEquals("report.final.csv", v(p, "filename"));
        assertEquals(dir.toString(), v(p, "directory"));
        assertEquals(file.toString(), v(dir.toString(), "pathcombine", "report.final.csv"));
        assertEquals("yes", v(p, "ischild", dir.toString(), "yes", "no"));
        assertEquals("false", v(dir.toString(), "ischild", p));
        assertEquals("a_b_c", v("a/b:c", "tofilename"));
        assertEquals(File.separator, v(p, "rootpath"));
        assertTrue(v(p, "filemtime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(error(p + ".gone", "filesize").contains("Cannot read the file"));
    }

    @Test
    void markupAndLinks() throws Exception {
        assertEquals("<b>a&lt;b</b>", v("a<b", "tobold"));
        assertEquals("<a href=\"http://x/?a=1&amp;b=2\">x</a>", v("http://x/?a=1&b=2", "tolink", "x"));
        assertEquals("<a href=\"mailto:a@b.c\">a@b.c</a>", v("a@b.c", "tomailto"));
        assertEquals("a <span style=\"c\">Cat</span> cats", v("a Cat cats", "highlightword", "cat", "c"));
        assertEquals("https://chart.googleapis.com/chart?cht=qr&chs=100x100&choe=UTF-8&chl=a%20b", v("a b", "googleqrcode", "100"));
        assertTrue(v("AB12", "captcha").startsWith("data:image/svg+xml;base64,"));
        String sas = v("docs/a b.txt", "azurelink", "acct", "a2V5", "30");
        assertTrue(sas.startsWith("https://acct.blob.core.windows.net/docs/a%20b.txt?sv=2015-04-05&sr=b&sp=r&se="), sas);
        assertTrue(sas.contains("&sig="));
        assertTrue(error("nopath", "s3link", "k", "s").contains("container/path"));
    }

    /** The presigned-URL example of the AWS Signature Version 4 documentation. */
    @Test
    void s3LinkMatchesTheSignatureVersion4Example() throws Exception {
        S3LinkFormatter s3 = new S3LinkFormatter() {
            ZonedDateTime now() {
                return ZonedDateTime.of(2013, 5, 24, 0, 0, 0, 0, ZoneOffset.UTC);
            }
        };
        String url = s3.format(new String[] {"examplebucket/test.txt"},
            new String[] {"AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "1440"});
        assertEquals("https://examplebucket.s3.amazonaws.com/test.txt?X-Amz-Algorithm=AWS4-HMAC-SHA256"
            + "&X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request&X-Amz-Date=20130524T000000Z"
            + "&X-Amz-Expires=86400&X-Amz-SignedHeaders=host"
            + "&X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404", url);
    }

    @Test
    void attributeReferencesAndTheDefaultFormatter() throws Exception {
        item.addValue("tag", "a");
        item.addValue("tag", "b");
        assertEquals("a", f("tag", null));
        assertEquals("b", f("tag#2", null));
        assertEquals("2", f("tag#", null));
        assertEquals("A", f("TAG", "toupper"));
        item.set("rss:title", "T");
        assertEquals("T", f("rss:title", null));
        assertTrue(assertThrows(EvaluationException.class, () -> f("missing", null)).getMessage().contains("does not exist"));
        assertTrue(assertThrows(EvaluationException.class, () -> f("tag#x", null)).getMessage().contains("Invalid array suffix"));
        assertTrue(assertThrows(EvaluationException.class, () -> f("a b", null)).getMessage().contains("invalid name"));
        assertTrue(assertThrows(EvaluationException.class, () -> f("tag", "nosuch")).getMessage().contains("Unknown formatter nosuch"));
        assertEquals("tag=a&tag=b&rss%3Atitle=T", new FormatterEvaluator(null, "[*]").evaluate(ctx, item, true, "*", 2));
        assertEquals("rss%3Atitle=T", new FormatterEvaluator(null, "[rss:*]").evaluate(ctx, item, false, "rss:*", 2));
    }

    @Test
    void parametersItemsFeedsAndStaticCalls() throws Exception {
        ctx.setItem("_input", item);
        item.set("x", "b");
        Vector<ParamExpression> args = new Vector<>();
        args.add(ParamExpression.reference("_input.x"));
        item.set("v", "abc");
        assertEquals("true", new FormatterEvaluator("contains", args, "[v | contains(x)]", null).evaluate(ctx, item, false, "v", 2));

        ParamSet r1 = new ParamSet("r");
        r1.set("id", "1");
        ParamSet r2 = new ParamSet("r");
        r2.set("id", "2");
        Vector<ParamSet> rows = new Vector<>();
        rows.add(r1);
        rows.add(r2);
        item.set("feed", "http://feed");
        ctx.feedResults.put("http://feed", rows);
        assertEquals("id=1\nid=2", new FormatterEvaluator(null, "[feed]").evaluate(ctx, item, false, "feed", 4));
        assertEquals("x=b&v=abc&feed=http%3A%2F%2Ffeed", new FormatterEvaluator(null, "[_input]").evaluate(ctx, item, false, null, 3));
        item.set("nofeed", "http://other");
        assertTrue(assertThrows(EvaluationException.class,
            () -> new FormatterEvaluator(null, "[nofeed]").evaluate(ctx, item, false, "nofeed", 4)).getMessage().contains("No feed url"));

        Vector<ParamExpression> lit = new Vector<>();
        lit.add(ParamExpression.literal("abc"));
        assertEquals("ABC", new FormatterEvaluator("call", lit, "", null).invokeStaticForValue(ctx, null, "toupper"));
        Vector<ParamExpression> csv = new Vector<>();
        csv.add(ParamExpression.literal("a,b"));
        assertEquals("\"a,b\"", new FormatterEvaluator("call", csv, "", null).invokeStaticForValue(ctx, "PlatformUtil", "csvEscape"));
    }

    /** After a failed evaluateValue, an evaluator without a formatter name still uses the default one. */
    @Test
    void aFailureDoesNotLeaveAPlaceholderName() throws Exception {
        FormatterEvaluator e = new FormatterEvaluator(null, "[v]");
        String msg = assertThrows(EvaluationException.class, () -> e.evaluateValue(ctx, null)).getMessage();
        assertTrue(msg.startsWith("Formatter [] - ValueOf failed"), msg);
        item.set("v", "kept");
        assertEquals("kept", e.evaluate(ctx, item, false, "v", 2));
    }

    @Test
    void sqlScalarFunctions() throws Exception {
        assertEquals("0.60", new RoundFunction().evaluate(new String[] {"0.56", "1"}));
        assertEquals("-0.5", new RoundFunction().evaluate(new String[] {"-0.5", "1"}));
        assertEquals("3.14", new RoundFunction().evaluate(new String[] {"3.14159", "2", "1"}).substring(0, 4));
        assertEquals("8.0", new PowerFunction().evaluate(new String[] {"2", "3"}));
        assertTrue(assertThrows(InfoException.class, () -> new PowerFunction().evaluate(new String[] {"x", "3"}))
            .getMessage().contains("'x' is not a valid number"));
        assertEquals("ABC", new UpperFunction().format(new String[] {"abc"}, null));
        assertThrows(InfoException.class, () -> new UpperFunction().evaluate(new String[] {"a", "b"}));
        assertEquals("000", new PatternBuilder().build(new String[] {"0", "3"}));
        assertTrue(new SysDateTimeFunction().evaluate(new String[0]).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    void mimeHeaderParameters() throws Exception {
        Vector p = MimeParameter.parse("attachment; title*=us-ascii'en-us'This%20is%20%2A%2A%2Afun%2A%2A%2A; "
            + "URL*0=\"ftp://\"; URL*1=\"cs.utk.edu/pub\"; n*=utf-8''50%");
        assertEquals("This is ***fun***", MimeParameter.findValue(p, "title"));
        assertEquals("ftp://cs.utk.edu/pub", MimeParameter.findValue(p, "url"));
        assertEquals("50%", MimeParameter.findValue(p, "n"));
        Vector q = MimeParameter.parseWithSeparator("flag, a=\"1,2\", b=3", ',');
        assertEquals("1,2", MimeParameter.findValue(q, "a"));
        assertEquals("3", MimeParameter.findValue(q, "b"));
    }

    @Test
    void paramSetNamesAndPatterns() {
        ParamSet s = new ParamSet("s");
        s.set("rss:Title", "t");
        s.set("other", "o");
        assertEquals("t", s.getString("RSS:TITLE", false));
        assertNull(s.getString("RSS:TITLE", true));
        assertEquals(1, s.select("rss:*", false).size());
        s.setMultiValued(true);
        s.setValue("other", "p");
        assertEquals(2, s.countValues("other", false));
        s.clear("*");
        assertEquals(0, s.size());
        AttributeDef d = AttributeParser.parse("x:name#");
        assertTrue(d.isCollection && !d.isSpecial && d.alternateName.equals("x:name"));
        assertTrue(AttributeParser.parse("name#3").isSpecial);
        assertNull(AttributeParser.parse("a:b:c"));
    }
}
