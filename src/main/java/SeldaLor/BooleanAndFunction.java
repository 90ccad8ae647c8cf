/*
 * Returns the logical AND of the input value and the first parameter as the string "true" or
 * "false", and describes this formatter in an XML info block.
 */
package SeldaLor;

public class BooleanAndFunction extends BaseFunction implements Function {
	/**
	 * Gets the INFO function information.
	 * 
	 * @return A string value containing the INFO information in xml
	 *         format.
	 */
	
	@Override
	public String getDescription() {
		return "<rsb:info title='[rss:attr | and(value)]' desc='Returns the AND of two values.  The values provided on each side must be 1/0, yes/no or true/false.'>"+
			"<ns prefix=Math             name=http://www.vendor.example/formatters/math />"+
			"<input name='value' desc='The boolean value to compare by.' required='true' />"+
			"<output desc='The binary AND of the two inputs.'/></rsb:info>";
	}
	
	@Override
	public String format(String value, String[] params)
	throws InfoException {
		// At least one parameter is required. Only params[0] is read, so any extra parameters are
		// ignored.
		if (params.length < 1) throw new InfoException(PlatformUtil.nameOf(this), "You must provide one parameter.");

		// A value that throws during conversion counts as false instead of raising an error, so
		// unconvertible input can only yield "false".
		try {
			if ( !PlatformUtil.toBoolean(value, false) ) return "false";
		} catch (Exception e) { 
			return "false";
		}
		
		try {
			if ( !PlatformUtil.toBoolean(params[0], false) ) return "false";
		} catch (Exception e) { 
			return "false";
		}

		// This is reached only when both value and params[0] converted to true.
		return "true";
	}
}
