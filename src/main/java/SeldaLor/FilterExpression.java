package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE of a parsed query as the per-table URL templates read it: the values it gives
 * columns with "column = value" at its top level (ANDed), computed with the query's parameters.
 */
public class FilterExpression {
    private final TranslatedExpression condition;
    private final ParsedQuery query;

    public FilterExpression(TranslatedExpression condition, ParsedQuery query) {
        this.condition = condition;
        this.query = query;
    }

    public TranslatedExpression getCondition() {
        return condition;
    }

    /** The value the condition gives the column (its name without regard to case) as text, or null. */
    public String getValue(String column) throws InfoException {
        List<TranslatedExpression> parts = new ArrayList<>();
        // Only top-level AND parts are searched; an equality inside an OR gives no value.
        FeedReaderBase.splitAnd(condition, parts);
        for (TranslatedExpression p : parts) {
            // The column may stand on either side, and the first matching part wins.
            if (p instanceof ComparisonExpression && ((ComparisonExpression) p).getOperator() == Operator.EQUAL) {
                ComparisonExpression c = (ComparisonExpression) p;
                TranslatedExpression value = isColumn(c.getLeft(), column) ? c.getRight() : isColumn(c.getRight(), column) ? c.getLeft() : null;
                // When the other side fails SqlQuery.isValue, the search goes on with later parts.
                if (value != null && SqlQuery.isValue(value)) {
                    try {
                        Object v = query.evaluate(value);
                        // A null result returns null at once, without looking at later parts.
                        return v == null ? null : new SqlQuery(query).text(v);
                    } catch (InfoException e) {
                        // An InfoException passes through unchanged; any other failure is wrapped
                        // in InvalidRequestException.
                        throw e;
                    } catch (Exception e) {
                        throw new InvalidRequestException(e);
                    }
                }
            }
        }
        return null;
    }

    private static boolean isColumn(TranslatedExpression e, String column) {
        return e instanceof ColumnAssignment && ((ColumnAssignment) e).getColumnName().equalsIgnoreCase(column);
    }
}
