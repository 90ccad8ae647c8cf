/*
 * Maps fully qualified, upper-case formatter names to the classes that implement them. The first
 * call to getFormatterClass builds the whole table under a lock and stores it in a static field,
 * and later calls skip the build and just look the name up. Lookups are exact string matches, and
 * a name that is not in the table yields null, so callers must normalize names and handle the null
 * themselves.
 */
package SeldaLor;

import java.util.Hashtable;

/**
 * Holds no instance state; all access goes through the static lookup, and the table lives for the
 * life of the class once built.
 */
public class FormatterRegistry {
    /**
     * Null until the first lookup finishes building the table. After that it points at the same
     * Hashtable, because the only assignment runs while the field is still null, and no code here
     * adds, removes or replaces entries later.
     */
    private static Hashtable<String, Class> formatterMap = null;
    /**
     * Private monitor used only by the build step, so outside code cannot hold it and stall the
     * first lookup; the Hashtable's own methods synchronize separately on the table itself.
     */
    private static Object registryLock = new Object();

    /**
     * Returns the implementing class for a name such as RSSBUS.FORMATTERS.TRIM, or null for any
     * other string. It returns the Class object only; creating and configuring an instance is left
     * to the caller. Passing null makes Hashtable.containsKey throw NullPointerException, and
     * because the table is built before that check, a first call with null still builds it.
     */
    public static Class getFormatterClass(String expressionName) {
        // Fast path: once the field is set, callers skip the lock entirely and go straight to the
        // lookup below.
        if (formatterMap == null) {
            // Serializes the build so two threads arriving on the first call do not each fill a
            // table.
            synchronized (registryLock) {
                // Second check inside the lock: a thread that waited while another finished
                // building sees the field set here and leaves without building again, so the table
                // is filled only once.
                if (formatterMap == null) {
                    // This local has the same name as the static field, so every put below fills
                    // the local table and the field stays null until the last entry is in. Inside
                    // this block the bare name means the local, which is why the assignment at the
                    // end has to qualify the field with the class name.
                    Hashtable<String, Class> formatterMap = new Hashtable<>();
                    // Every key is the prefix RSSBUS.FORMATTERS. followed by an upper-case name,
                    // and Hashtable compares keys with String.equals, so rssbus.formatters.abs or
                    // a bare ABS finds nothing. Hashtable.put replaces an earlier value on a
                    // repeated key, so a name listed twice keeps only its later class. Insertion
                    // order has no effect on lookups.
                    formatterMap.put("RSSBUS.FORMATTERS.ABS", AbsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ADD", AddFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ADDSTYLE", AddStyleFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ALLOWNULL", AllowNullFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.AND", BooleanAndFunction.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYAVERAGE", ArrayAverageFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYFIND", ArrayFindFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYMAX", ArrayMaxFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYMEAN", ArrayMeanFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYMEDIAN", ArrayMedianFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYMIN", ArrayMinFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYMODE", ArrayModeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ARRAYSUM", ArraySumFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.AZURELINK", AzureLinkFormatter.class);
                    // Each encode/decode pair here and further down, such as BASE64, HTML, URL and
                    // XML, maps to two separate classes, one per direction.
                    formatterMap.put("RSSBUS.FORMATTERS.BASE64DECODE", Base64DecodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.BASE64ENCODE", Base64EncodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CAPITALIZE", CapitalizeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CAPITALIZEALL", CapitalizeAllFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CAPTCHA", CaptchaFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CEILING", CeilingFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CENTER", CenterFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CHECKSUM", ChecksumFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.COMPARE", CompareFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CONTAINS", ContainsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.COUNT", CountFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CSVESCAPE", CsvEscapeFunction.class);
                    formatterMap.put("RSSBUS.FORMATTERS.CURRENCY", CurrencyFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DATE", DateFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DATEADD", DateAddFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DATEDIFF", DateDiffFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DAY", DayFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DAYOFWEEK", DayOfWeekFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DAYOFYEAR", DayOfYearFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DECIMAL", DecimalFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DEF", DefFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DIRECTORY", DirectoryFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DIREXISTS", DirExistsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DIV", DefaultSettings.class);
                    formatterMap.put("RSSBUS.FORMATTERS.DIVIDE", ConfigBase.class);
                    formatterMap.put("RSSBUS.FORMATTERS.EMPTY", EmptyFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ENDSWITH", EndsWithFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.EQUALS", EqualsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ESCAPECHARACTER", EscapeCharacterFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.EXPANDTABS", ExpandTabsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.EXPR", ExprFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILECTIME", FileCTimeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILEEXISTS", FileExistsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILEEXT", FileExtFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILEMTIME", FileMTimeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILENAME", FileNameFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILESIZE", FileSizeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FILETIMENOW", FileTimeNowFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FIND", FindFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FLATTENXML", XPathFlattener.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FLOOR", FloorFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FROMFILETIME", FromFileTimeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.FULLPATH", FullPathFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETCWD", GetCwdFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETDIRNAME", GetDirNameFormatter.class);
                    // The GET-prefixed file keys such as GETFILENAME are separate entries with
                    // their own classes, distinct from FILENAME and the other unprefixed file keys
                    // above; removing one leaves the other in place.
                    formatterMap.put("RSSBUS.FORMATTERS.GETFILECTIME", GetFileCTimeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETFILEEXT", GetFileExtFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETFILEMTIME", GetFileMTimeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETFILENAME", GetFileNameFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETFILESIZE", GetFileSizeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETFULLPATH", GetFullPathFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETLENGTH", GetLengthFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GETROOTPATH", GetRootPathFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GOOGLEMETER", GoogleMeterFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GOOGLEQRCODE", GoogleQrCodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GREATERTHAN", GreaterThanFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.GUID", GuidFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HIGHLIGHT", HighlightFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HIGHLIGHTWORD", HighlightWordFormatter.class);
                    // Each HMAC variant is its own key and its own class, so the key alone selects
                    // the algorithm class and no argument is involved in that choice.
                    formatterMap.put("RSSBUS.FORMATTERS.HMACMD5", HmacMd5Formatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HMACSHA1", HmacSha1Formatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HMACSHA256", HmacSha256Formatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HMACSHA512", HmacSha512Formatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HTMLDECODE", HtmlDecodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.HTMLENCODE", HtmlEncodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.IFEQUAL", IfEqualFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.IFMATCHES", IfMatchesFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.IFTRUE", IfTrueFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.IMPLODE", ImplodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.INSERT", InsertFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISALPHA", AlphaCheckFunction.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISALPHABETIC", DefaultFunction.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISALPHANUM", IsAlphaNumFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISALPHANUMERIC", IsAlphaNumericFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISBETWEEN", IsBetweenFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISCHILD", IsChildFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISDIGIT", IsDigitFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISEQUAL", IsEqualFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISGREATER", IsGreaterFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISLEAP", IsLeapFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISLESS", IsLessFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISLOWER", IsLowerFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISNUMERIC", IsNumericFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISSPACE", IsSpaceFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ISUPPER", IsUpperFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.JOIN", JoinFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.JSESCAPE", JsEscapeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.JSONESCAPE", JsonEscapeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.JUST", JustFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.LESSTHAN", LessThanFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.LFIND", LFindFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.LJUST", LJustFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.LSPLIT", LSplitFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MATCH", MatchFormatter.class);
                    // MATHADD and ADD, like MATHSUB and SUBTRACT, MATHPOW and POW, MATHROUND and
                    // ROUND, and MATHMOD and MODULUS, are separate keys bound to separate classes,
                    // so changing one entry does not change its look-alike.
                    formatterMap.put("RSSBUS.FORMATTERS.MATHADD", MathAddFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MATHMOD", MathModFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MATHPOW", MathPowFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MATHROUND", MathRoundFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MATHSUB", MathSubFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MD5HASH", Md5HashFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MODULUS", ModulusFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MONTH", MonthFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.MULTIPLY", MultiplyFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.NOTEQUALS", NotEqualsFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.NOW", NowFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.NOWHITESPACE", NoWhitespaceFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.OR", OrFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.PATHCOMBINE", PathCombineFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.PERCENTAGE", PercentageFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.PLATFORM", PlatformFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.POW", PowFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.PRINT", PrintFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.PSVESCAPE", PsvEscapeFormatter.class);
                    // RAND and RANDOM are likewise two keys with two different classes.
                    formatterMap.put("RSSBUS.FORMATTERS.RAND", RandFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.RANDOM", RandomFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.RANDOMTEXT", RandomTextFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.READABLESIZE", ReadableSizeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.REGEX", RegexFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.REGEXMATCH", RegexMatchFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.REGEXREPLACE", RegexReplaceFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.REMOVE", RemoveFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.REPLACE", ReplaceFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.RFIND", RFindFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.RJUST", RJustFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ROOTPATH", RootPathFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.ROUND", RoundFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.RSPLIT", RSplitFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.RSUBSTRING", RSubstringFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.S3LINK", S3LinkFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SHA1HASH", Sha1HashFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SHA2HASH", Sha2HashFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SPLIT", SplitFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SQLESCAPE", SqlEscapeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SQRT", SqrtFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.STARTSWITH", StartsWithFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.STRIPHTML", StripHtmlFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SUBSTRING", SubstringFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.SUBTRACT", NumericSubtract.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOALPHA", ToAlphaFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOALPHANUM", ToAlphaNumFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOANCHOR", ToAnchorFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOBOLD", ToBoldFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TODATE", ToDateFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOFILENAME", ToFileNameFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOFILETIME", ToFileTimeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOITALIC", ToItalicFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOLINK", ToLinkFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOLOWER", ToLowerFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOMAILTO", ToMailtoFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOMONTH", ToMonthFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TORADIX", ToRadixFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOUPPER", ToUpperFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TOUTC", ToUtcFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TRIM", TrimFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TRIMEND", TrimEndFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TRIMSTART", TrimStartFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TRUNCATE", TruncateFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.TSVESCAPE", TsvEscapeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.URLDECODE", UrlDecodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.URLENCODE", UrlEncodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.UTCNOW", UtcNowFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.WEEKDAY", WeekdayFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.WORDWRAP", WordWrapFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.XMLDECODE", XmlDecodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.XMLENCODE", XmlEncodeFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.YEAR", YearFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.YUIBUTTON", YuiButtonFormatter.class);
                    formatterMap.put("RSSBUS.FORMATTERS.YUIDATEPICKER", YuiDatePickerFormatter.class);
                    // New entries belong above this point; a put after the field is assigned would
                    // change a table other threads may already be reading.
                    formatterMap.put("RSSBUS.FORMATTERS.YUIRTE", YuiRteFormatter.class);
                    // Publishes the completed table. Without the class-name qualifier this line
                    // would assign the local to itself, the field would stay null, and the
                    // containsKey call below would throw NullPointerException on every call.
                    FormatterRegistry.formatterMap = formatterMap;
                }
            }
        }
        // Outside the build block the bare name refers to the static field again. The key is
        // searched twice, once by containsKey and once by get; since a Hashtable cannot hold null
        // values, get alone would also give null for a missing name, so the check only makes the
        // not-found path explicit.
        if (formatterMap.containsKey(expressionName)) {
            return formatterMap.get(expressionName);
        }
        // Unknown or differently cased names end here: RSSBUS.FORMATTERS.TRIM returns
        // TrimFormatter.class, while RSSBUS.FORMATTERS.Trim returns null.
        return null;
    }
}
