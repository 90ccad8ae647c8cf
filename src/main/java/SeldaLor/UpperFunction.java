/*
 * The SQL UPPER scalar function. It describes itself with an info block and converts its single
 * argument to uppercase.
 */
package SeldaLor;

public class UpperFunction extends ScalarFunction implements Function {
    @Override
    public String getDescription() {
        return "<rsb:info title='UPPER ( character_expression )' desc='Returns the character expression with"
                + " lowercase character data converted to uppercase.'><ns prefix=SqlString"
                + "         name=http://www.vendor.example/formatters/string /><input name='character_expression'"
                + " desc='The character expression.' required='true' /><output desc='The string in uppercase.'/>"
                + "</rsb:info>";
    }

    @Override
    public String evaluate(String[] arguments) throws ConnectorException {
        // Exactly one argument is required, and any other count raises an error through
        // FunctionErrorBuilder. A null argument stays null. toUpperCase here uses the default
        // locale, so results can differ between locales.
        if (arguments.length != 1) {
            throw FunctionErrorBuilder.build("upper", "You must set one parameter.", new Object[0]);
        } else {
            return arguments[0] == null ? null : arguments[0].toUpperCase();
        }
    }
}
