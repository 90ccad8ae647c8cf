/*
 * Adds a number to an attribute value: format parses the value and an optional first parameter as
 * decimals, sums them and renders the result with PlatformUtil.formatDecimal. getDescription
 * returns the markup that documents the formatter's name, namespace, input and output.
 */
package SeldaLor;

import java.math.BigDecimal;

public class AddFormatter extends BaseFunction implements Function
{
    public AddFormatter()
    {
    }

    @Override
    public String getDescription()
    {
        StringBuilder desc = new StringBuilder();
        desc.append("<rsb:info title='[rss:attr | ");
        desc.append(PlatformUtil.getName(this));
        desc.append("([value])]' desc='Returns the sum of the numeric attribute value and the value specified by the parameter.'>");
        desc.append("<ns prefix=Math             name=http://www.vendor.example/formatters/math />");
        desc.append("<input name='value' desc='The optional numeric value to add to the specified attribute value. Default is 1.' default='1'/>");
        desc.append("<output desc='Result of adding the specified parameter value to the attribute value.'/>");
        desc.append("</rsb:info>");

        return desc.toString();
    }

    @Override
    public String format(String value, String[] parameters) throws InfoException
    {
        // BigDecimal.ZERO is the fallback passed for the value. For example, value "4" with
        // parameter "2.5" gives 6.5.
        BigDecimal number = PlatformUtil.parseDecimal(value, BigDecimal.ZERO);
        BigDecimal increment = BigDecimal.valueOf(1);

        // With no parameters the increment stays 1, so "4" becomes 5. BigDecimal.ONE is also the
        // fallback passed for the parameter.
        if (parameters != null && parameters.length > 0)
        {
            increment = PlatformUtil.parseDecimal(parameters[0], BigDecimal.ONE);
        }

        return PlatformUtil.formatDecimal(number.add(increment));
    }
}
