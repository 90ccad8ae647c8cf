/*
 * Script function POWER, which parses two numeric arguments and returns the first raised to the
 * second as text.
 */
package SeldaLor;

public class PowerFunction extends ScalarFunction implements Function {

	@Override
	public String getDescription() {
		return "<rsb:info title='POWER ( float_expression , y )' desc='Returns the value of the specified expression raised to the specified power.'><ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><input name='float_expression' desc='The float expression.' required='true' /><input name='y' desc='The power to raise float_expression to.' required='true' /><output desc='The value of the specified expression raised to the specified power.' xs:type='double'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] fixedArgs) throws InfoException {
		String ret = null;
		// basic checking
		if (fixedArgs.length != 2)
		{
			// Any argument count other than two throws here, before any parsing.
			throw ScriptErrors.create("POWER", "Two parameters are required.", new Object[0]);
		}

		// get and validate arguments
		double[] nd = new double[1];
		
		// The one-element array nd receives each parsed value and is reused for the second
		// argument.
		boolean success = NumberArgs.tryParseDouble(fixedArgs[0], nd);
		if (!success)
		{
			NumberArgs.reportInvalid("POWER", fixedArgs[0]);
		}
		double nx = nd[0];
		
		success = NumberArgs.tryParseDouble(fixedArgs[1], nd);
		if (!success) { NumberArgs.reportInvalid("POWER", fixedArgs[1]); }
		double ny = nd[0];
		
		// The result is the Java double text; for example, 2 and 10 give 1024.0, and 2 and -1 give
		// 0.5.
		ret = "" + Math.pow(nx, ny);
		
		return ret;
	}
}
