/*
 * Returns one piece of a string split on a separator character, chosen by position, or null when
 * any argument is null, the separator is empty or the position is out of range.
 */
package SeldaLor;

public class SplitFunction
extends FunctionBase {
    public SplitFunction() {
        super("SPLIT", 12, 3, 3);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] parameters) throws Exception {
        this.checkParameters(parameters);
        if (this.isNull(parameters[0]) || this.isNull(parameters[1]) || this.isNull(parameters[2])) {
            return null;
        }
        String inputString = Convert.toString(parameters[0], (String)null);
        String separator = Convert.toString(parameters[1], (String)null);
        if (PlatformUtil.isNullOrEmpty(separator)) {
            return null;
        }
        int splitIndex = Convert.toInt(parameters[2], 1);
        // Only the separator's first character is used, so a separator of "ab" splits on 'a'.
        String[] parts = PlatformUtil.split(inputString, separator.charAt(0));
        // negative indexes count from the end, positive ones are 1-based
        if (splitIndex < 0) {
            splitIndex += parts.length;
        } else {
            --splitIndex;
        }
        // With three parts, -1 picks the last part, and 0 becomes -1 and yields null.
        if (splitIndex < 0 || splitIndex >= parts.length) {
            return null;
        }
        return parts[splitIndex];
    }
}
