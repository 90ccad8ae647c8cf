/*
 * A formatter that subtracts its optional parameter, by default 1, from the attribute value and
 * returns the difference as decimal text.
 */
package SeldaLor;

import java.math.BigDecimal;

public class NumericSubtract extends NumericFunction implements Function
{
	@Override
	public String getDescription(){
        String ret = "<rsb:info title='[rss:attr | " + PlatformUtils.getFormatterName(this) + "([value])]' desc='Returns the difference between the numeric attribute value and the value specified by the parameter.'>"
                     +"<ns prefix=Math             name=http://www.rssbus.com/formatters/math />"
                     +"<input name='value' desc='The optional numeric value to subtract the attribute value by.' default='1' />"
                     +"<output desc='Result of subtracting the specified parameter value from the attribute value .'/>"
                     +"</rsb:info>";
		return(ret);
	}

	@Override
	public String format(String val, String[] args) throws ConnectorException{
		BigDecimal v1 = BigDecimal.valueOf(1);
		
		if (args != null && args.length > 0)
		{
			v1 = PlatformUtils.parseDecimal(args[0],v1);
		}
		
		// An attribute value that cannot be parsed falls back to zero; for example "10" with no
		// parameter gives 10 - 1 = 9, and "10" with "2.5" gives 7.5.
		BigDecimal ret = PlatformUtils.parseDecimal(val, BigDecimal.ZERO).subtract(v1);
		
		return(PlatformUtils.formatDecimal(ret));
	}
}
