package SeldaLor;

/**
 * The form in which a job hands an SQL query to the job it runs: it sets the encoded text as its
 * "query" value, and the job run gets the query parsed as its "query" object. Backslashes and
 * brackets are escaped, so script values do not read the text as formatter expressions.
 */
public class QueryEncoder {
    public static String encode(String sql) {
        // Backslashes are escaped first, so the escapes added for brackets are not doubled. For
        // example, a[1] becomes a\[1\].
        return sql.replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
    }

    public static String decode(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash takes the next character literally. A lone trailing backslash is kept as
            // is.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The encoded query parsed for the readers, over the connection. */
    public static ParsedQuery parse(String value, DateContext connection) throws InfoException {
        try {
            return new ParsedQuery(SqlSource.fromSql(decode(value)).getBaseElement(), new ParamList(), connection, true);
        } catch (InfoException e) {
            throw e;
        } catch (Exception e) {
            throw new InfoException("SharePoint Exception", ExceptionUtil.getMessage(e), e);
        }
    }
}
