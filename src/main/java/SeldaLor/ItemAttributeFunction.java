package SeldaLor;

/**
 * The formatter used when an expression names none, as in "[name]": the attribute's first value.
 * A missing attribute is an error; the def and allownull formatters are for optional ones.
 */
public class ItemAttributeFunction implements Function {
    public String getDescription() {
        return "<rsb:info title='[rss:attr]' desc='Returns the value of the attribute.'>"
            + "<output desc='The first value of the attribute.'/></rsb:info>";
    }

    /**
     * Only the first value is returned. A null first value counts as missing even when later
     * values exist, and params are not used.
     */
    public String format(String[] values, String[] params) throws ConnectorException {
        if (values == null || values.length == 0 || values[0] == null) {
            throw new InfoException("rsb:format", "The attribute does not exist.");
        }
        return values[0];
    }
}
