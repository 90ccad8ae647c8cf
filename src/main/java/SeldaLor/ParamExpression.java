package SeldaLor;

/**
 * One parameter of a formatter call. It is either literal text ('1', "yes") or a reference to an
 * attribute of one of the context's items, written "item.attr" (an attribute of the item "_input"
 * when no item is named). The script interpreter builds these; it may subclass this class for
 * parameters that are themselves expressions.
 */
public class ParamExpression {
    private final String text;
    private final boolean literal;

    public ParamExpression(String text, boolean literal) {
        // Null text becomes "", so a null literal evaluates to "".
        this.text = text == null ? "" : text;
        this.literal = literal;
    }

    /** Literal text. */
    public static ParamExpression literal(String text) {
        return new ParamExpression(text, true);
    }

    /** A reference to an attribute, "item.attr" or "attr". */
    public static ParamExpression reference(String text) {
        return new ParamExpression(text, false);
    }

    /** The parameter's value in the context. */
    public String evaluate(RequestContext context) throws ConnectorException {
        if (literal) {
            return text;
        }
        // A missing item and a missing attribute both end in the same "does not exist" error.
        ParamSet item = context.getItem(itemName());
        // Runs even when the item is missing, so a bad reference is reported before a missing
        // item.
        AttributeDef def = prepare(context);
        String value = item == null ? null : item.getString(def.alternateName, false);
        if (value == null) {
            throw new InfoException("rsb:format", "The attribute " + text + " does not exist.");
        }
        return value;
    }

    /** Checks the parameter without evaluating it: a reference must name a valid attribute. */
    public AttributeDef prepare(RequestContext context) throws ConnectorException {
        if (literal) {
            // Literals need no checking, so callers get null here.
            return null;
        }
        AttributeDef def = AttributeParser.parse(attributeName());
        // Special and collection attributes cannot be parameters.
        if (def == null || def.isSpecial || def.isCollection) {
            throw new InfoException("rsb:format", "Invalid attribute reference " + text + ".");
        }
        return def;
    }

    private String itemName() {
        int dot = text.indexOf('.');
        // The split is at the first dot: "a.b.c" is the attribute "b.c" of the item "a".
        return dot < 0 ? "_input" : text.substring(0, dot);
    }

    private String attributeName() {
        int dot = text.indexOf('.');
        return dot < 0 ? text : text.substring(dot + 1);
    }

    public String toString() {
        // Literal text is quoted as it stands, without escaping quotes inside it.
        return literal ? "'" + text + "'" : text;
    }
}
