/*
 * STRTODATE script function, which parses the first argument as a date using the second as its
 * format.
 */
package SeldaLor;

/**
 *  Converts a string to a date using the given format.
 */
public class StringToDateFunction extends FunctionBase {

    public StringToDateFunction() {
        super("STRTODATE", 93, 2, 2);
    }

    @Override
    public Object evaluate(EvaluationScope scope, Object[] parameters) throws Exception {
        checkArguments(parameters);
        // A null string and a parse failure both raise the same Convert String to Date fail error,
        // and the cause is not passed on.
        if (isNull(parameters[0])) {
            throw ErrorMessages.create("Function", ErrorMessages.localize("Convert String to Date fail."), new Object[0]);
        }
        String string = converter.toText(parameters[0], "");
        String format = converter.toText(parameters[1], "");
        try {
        	return DateParser.parse(string, format);
        } catch (Exception e) {        	
			throw ErrorMessages.create("Function", ErrorMessages.localize("Convert String to Date fail."), new Object[0]);
        }
    }
}
