/*
 * Implements ROUND over string arguments: a value, a length and an optional mode, where any
 * nonzero integer means truncate instead of round. evaluate checks the argument count and parses
 * each argument with NumberUtils. It brings the value to the number of decimals it was written
 * with, then rounds or truncates it to length. Finally it formats the result with a DecimalFormat
 * pattern built from those written decimals.
 */
package SeldaLor;

import java.text.DecimalFormat;

public class RoundFunction extends ScalarFunction implements Function
{
    public RoundFunction()
    {
    }

    @Override
    public String getDescription()
    {
        StringBuilder info = new StringBuilder();
        info.append("<rsb:info title='ROUND ( numeric_expression , integer_length [ ,function ] )' desc='Returns the numeric value rounded to the specified length or precision.'>");
        info.append("<ns prefix=SqlMath        name=http://www.vendor.example/formatters/string />");
        info.append("<input name='numeric_expression' desc='The expression of a numeric data type.' required='true' />");
        info.append("<input name='length' desc='The precision to round the numeric expression to.' required='true' />");
        info.append("<input name='function' desc='The optional type of operation to perform. When the function parameter is omitted or has a value of 0 (default), numeric_expression is rounded. When a value other than 0 is specified, numeric_expression is truncated.' />");
        info.append("<output desc='The numeric expression rounded or truncated to the specified length.' xs:type='double'/>");
        info.append("</rsb:info>");
        return info.toString();
    }

    @Override
    public String evaluate(String[] args) throws InfoException
    {
        if (args.length < 2)
        {
            throw ErrorFactory.create("ROUND", "You must set at least two parameters.", new Object[0]);
        }

        if (args.length > 3)
        {
            throw ErrorFactory.create("ROUND", "You can set at most three parameters.", new Object[0]);
        }

        int precision = 0;

        // Counts the characters after the first dot in the raw text: "3.14159" gives precision 5,
        // and "42" gives 0.
        int p = args[0].indexOf('.');

        if (p > -1)
        {
            precision = args[0].substring(p + 1).length();
        }

        double[] numericExpression = new double[1];

        if (!NumberUtils.parseDouble(args[0], numericExpression))
        {
            NumberUtils.throwNotNumeric("ROUND", args[0]);
        }

        int[] length = new int[1];

        if (!NumberUtils.parseInt(args[1], length))
        {
            NumberUtils.throwNotInteger("ROUND", args[1]);
        }

        boolean round = true;

        int[] function = new int[1];

        if (args.length > 2)
        {
            if (!NumberUtils.parseInt(args[2], function))
            {
                NumberUtils.throwNotInteger("ROUND", args[2]);
            }

            // Any nonzero mode, such as 1 or -1, selects truncation; 0 or an omitted third
            // argument keeps rounding.
            if (function[0] != 0) round = false;
        }

        // The value is first brought to the decimals it was written with; only then is it rounded
        // or truncated to length.
        double consideringPrecision = NumberUtils.applyPrecision(precision, numericExpression[0]);

        double finalValue;
        if (!round)
        {
            finalValue = NumberUtils.truncate(length[0], consideringPrecision);
        }
        else
        {
            finalValue = NumberUtils.applyPrecision(length[0], consideringPrecision);
        }

        // The integer part always shows at least one digit, so 0.6 prints as "0.6", not ".6".
        String pattern = "0";

        if (finalValue == 0)
        {
            pattern = "0";
        }

        // Output decimals follow the written precision, not length: for "3.14159" with length 2
        // the pattern is built from 5. A value written without a dot keeps the bare pattern "0".
        if (precision > 0)
        {
            PatternBuilder patternBuilder = new PatternBuilder();

            String[] decimalSegments = new String[] {"0", precision + ""};

            pattern += "." + patternBuilder.build(decimalSegments);
        }

        // DecimalFormat uses the default locale's symbols and HALF_EVEN rounding when it drops
        // digits.
        return new DecimalFormat(pattern).format(finalValue);
    }
}
