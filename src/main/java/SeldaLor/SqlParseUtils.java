package SeldaLor;

import java.util.Vector;
import java.util.regex.Pattern;

class SqlParseUtils {
    /**
     * Skips comments and tokens that follow whitespace, except comments beginning with "!", which
     * are returned as directives.
     */
    public static Token nextSignificantToken(TokenReader reader) throws Exception {
        while (!reader.isAtEnd()) {
            Token t = reader.next();

            if (isDirectiveComment(t)) {
                return t;
            }

            if (t.type != TokenType.Comment && !reader.current().spaced) {
                return t;
            }
        }

        return Token.EOF;
    }

    public static void skipRemaining(TokenReader reader) throws Exception {
        // Nothing is consumed when the reader already sits on the end-of-file token.
        if (reader.current() != Token.EOF) {
            while (!reader.isAtEnd()) {
                nextSignificantToken(reader);
            }
        }

    }

    public static String nextTokenText(TokenReader reader) throws Exception {
        Token t = nextSignificantToken(reader);
        return t == null ? "" : t.text;
    }

    public static void skipComments(TokenReader reader) throws Exception {
        while (!reader.isAtEnd() && reader.peek().type == TokenType.Comment) {
            reader.next();
        }

    }

    public static String nextValue(TokenReader reader, boolean ignoreComments) throws Exception {
        while (!reader.isAtEnd()) {
            Token token = reader.next();
            if (token.type != TokenType.Comment) {
                return token.text;
            }
        }

        return null;
    }

    // Translates a SQL LIKE pattern into a case-insensitive regular expression and matches it
    public static boolean matchesLike(String like, String str) {
        StringBuilder sb = new StringBuilder();
        sb.append("^");
        boolean isPrevEscape = false;
        char escapeChar = 92;
        String allowedChars = "-$^[]()?.*+{}|\\";

        for (int i = 0; i < like.length(); ++i) {
            char ch = like.charAt(i);
            boolean isEscape = isPrevEscape;
            isPrevEscape = false;
            if (!isEscape && ch == escapeChar) {
                isPrevEscape = true;
            }

            if (!isPrevEscape) {
                if (!isEscape && ch == '%') {
                    sb.append(".*");
                } else if (!isEscape && ch == '_') {
                    sb.append(".");
                } else {
                    if (allowedChars.indexOf(ch) > -1) {
                        sb.append('\\');
                    }

                    sb.append(ch);
                }
            }
        }

        sb.append("$");

        try {
            // Flag 2 is Pattern.CASE_INSENSITIVE; a pattern that fails to compile counts as no
            // match instead of an error.
            Pattern p = Pattern.compile(sb.toString(), 2);
            return p.matcher(str).matches();
        } catch (Exception e) {
            return false;
        }
    }

    public static void addMatchingRows(RequestParams[] rows, String keyName, BooleanExpression condition, Vector results) throws InfoException {
        if (rows != null) {
            String columnName = null;
            if (condition instanceof ComparisonExpression) {
                columnName = ((ComparisonExpression) condition).getLeft().getDataValue().asString((String) null);
            }

            for (int i = 0; i < rows.length; ++i) {
                if (condition == null) {
                    results.add(rows[i]);
                } else {
                    RequestParams row = rows[i];

                    // A comparison whose left side has no string value is matched against the
                    // row's key column.
                    if (condition instanceof ComparisonExpression && columnName == null) {
                        if (matchesName(condition, row.getValue(keyName))) {
                            results.add(row);
                        }
                    } else if (matchesRow(condition, row, keyName)) {
                        results.add(row);
                    }
                }
            }
        }

    }

    public static void addMatchingNames(String[] names, BooleanExpression condition, Vector results) throws InfoException {
        if (names != null) {
            for (int i = 0; i < names.length; ++i) {
                String name = names[i];
                if (matchesName(condition, name)) {
                    results.add(name);
                }
            }
        }

    }

    public static boolean matchesColumnCondition(TranslatedExpression te, String columnName, BaseElement parent) {
        if (te instanceof ComparisonExpression) {
            ComparisonExpression ce = (ComparisonExpression) te;
            String conditionValue = getConditionValue(ce, parent);
            if (ce.getOperator() == Operator.EQUAL) {
                return columnName.equalsIgnoreCase(conditionValue);
            } else if (ce.getOperator() == Operator.NOT_EQUAL) {
                return !columnName.equalsIgnoreCase(conditionValue);
            } else {
                return ce.getOperator() == Operator.LIKE ? matchesLike(conditionValue, columnName) : false;
            }
        } else if (te instanceof LogicalExpression) {
            LogicalExpression le = (LogicalExpression) te;
            if (le.getOperator() == LogicalOperator.And) {
                return matchesColumnCondition(le.getLeft(), columnName, parent) && matchesColumnCondition(le.getRight(), columnName, parent);
            } else {
                return le.getOperator() == LogicalOperator.Or ? matchesColumnCondition(le.getLeft(), columnName, parent) || matchesColumnCondition(le.getRight(), columnName, parent) : false;
            }
        } else {
            // Any expression other than a comparison or AND/OR is treated as matching, so
            // unsupported filters keep every name.
            return true;
        }
    }

    public static boolean matchesName(BooleanExpression condition, String name) {
        return matchesColumnCondition(condition, name, null);
    }

    public static boolean matchesRow(BooleanExpression condition, RequestParams row, String keyName) {
        return matchesRowCondition(condition, row, keyName, null);
    }

    public static boolean matchesRowCondition(TranslatedExpression te, RequestParams row, String keyName, BaseElement parent) {
        if (te instanceof ComparisonExpression) {
            ComparisonExpression ce = (ComparisonExpression) te;
            String rowValue = "";

            try {
                if (ce.getLeft() instanceof ColumnAssignment) {
                    rowValue = row.getValue(ce.getLeftColumnName());
                } else if (ce.getRight() instanceof ColumnAssignment) {
                    rowValue = row.getValue(ce.getRightColumnName());
                }

                // When the named column is empty or missing, the key column's value is compared
                // instead.
                if (PlatformUtil.isNullOrEmpty(rowValue)) {
                    rowValue = row.getValue(keyName);
                }
            } catch (Exception e) {
                return false;
            }

            String conditionValue = getConditionValue(ce, parent);
            if (ce.getOperator() == Operator.EQUAL) {
                return rowValue.equalsIgnoreCase(conditionValue);
            } else if (ce.getOperator() == Operator.NOT_EQUAL) {
                return !rowValue.equalsIgnoreCase(conditionValue);
            } else {
                // Only equal, not equal and LIKE are evaluated; other comparison operators never
                // match.
                return ce.getOperator() == Operator.LIKE ? matchesLike(conditionValue, rowValue) : false;
            }
        } else if (te instanceof LogicalExpression) {
            LogicalExpression le = (LogicalExpression) te;
            if (le.getOperator() == LogicalOperator.And) {
                return matchesRowCondition(le.getLeft(), row, keyName, parent) && matchesRowCondition(le.getRight(), row, keyName, parent);
            } else {
                return le.getOperator() == LogicalOperator.Or ? matchesRowCondition(le.getLeft(), row, keyName, parent) || matchesRowCondition(le.getRight(), row, keyName, parent) : false;
            }
        } else {
            return true;
        }
    }

    public static String findColumnValue(TranslatedExpression te, String columnName, BaseElement parent) {
        if (te != null && columnName != null) {
            if (te instanceof ComparisonExpression) {
                ComparisonExpression ce = (ComparisonExpression) te;
                // Assumes the left operand of every comparison is a CacheEntry; otherwise the cast
                // throws.
                CacheEntry operand = (CacheEntry) ce.getLeft();
                if (columnName.equalsIgnoreCase(operand.getName())) {
                    return getConditionValue(ce, parent);
                }
            } else if (te instanceof LogicalExpression) {
                LogicalExpression le = (LogicalExpression) te;
                String v = findColumnValue(le.getLeft(), columnName, parent);
                if (v != null) {
                    return v;
                }

                v = findColumnValue(le.getRight(), columnName, parent);
                if (v != null) {
                    return v;
                }
            }
        }

        return null;
    }

    /**
     * Returns the text of the value side (the right operand, or the left one when only the right
     * is a column), or an empty string when it is missing or cannot be read.
     */
    public static String getConditionValue(ComparisonExpression e, Object context) {
        String ret = "";

        try {
            if (e != null && e.getRight() != null) {
                TranslatedExpression te = e.getRight() instanceof ColumnAssignment && !(e.getLeft() instanceof ColumnAssignment) && e.getLeft() != null ? e.getLeft() : e.getRight();
                DataValue cv = te.getDataValue();
                ret = cv.asString("");
            }
        } catch (Exception ex) {
        }

        return ret;
    }

    public static String[] splitQualifiedName(String name) {
        int pos = name.lastIndexOf(".");
        // Splits at the last dot only, so "a.b.c" gives "a.b" and "c"; a name without a dot
        // returns a single element.
        return pos > -1 ? new String[]{name.substring(0, pos), name.substring(pos + 1, name.length())} : new String[]{name};
    }

    public static String[] resolveSchemaAndTable(String tablePath, String[] schemas, String defaultSchema) {
        String[] items = new String[2];
        if (tablePath != null && tablePath.length() > 0) {
            String schema = null;
            String table = null;
            String[] parts = PlatformUtil.split(tablePath, ".");
            // "s.t.x" gives schema s and table t.x. With two parts, "s.t" splits only when s is a
            // known schema or INFORMATION_SCHEMA; otherwise the default schema is used with table
            // "s.t".
            if (parts.length == 3) {
                schema = parts[0];
                table = parts[1] + "." + parts[2];
            } else if (parts.length == 2) {
                if (!containsIgnoreCase(schemas, parts[0]) && !"INFORMATION_SCHEMA".equalsIgnoreCase(parts[0])) {
                    schema = defaultSchema;
                    table = parts[0] + "." + parts[1];
                } else {
                    schema = parts[0];
                    table = parts[1];
                }
            } else {
                table = tablePath;
            }

            items[0] = schema;
            items[1] = table;
        }

        // An empty or null path returns both entries null.
        return items;
    }

    private static boolean containsIgnoreCase(String[] values, String match) {
        for (int i = 0; values != null && i < values.length; ++i) {
            String value = values[i];
            if (value != null && value.equalsIgnoreCase(match)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDirectiveComment(Token t) {
        return t.type == TokenType.Comment && t.text.startsWith("!");
    }
}
