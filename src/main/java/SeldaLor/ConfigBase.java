package SeldaLor;

import java.math.BigDecimal;
import java.math.MathContext;

/** The DIVIDE formatter: the numeric attribute value divided by the parameter. */
public class ConfigBase extends NumericFunction {
    public String getDescription() {
        return info("divisor", "Returns the numeric attribute value divided by the parameter.",
            "The quotient of the attribute value and the divisor.");
    }

    public String format(String value, String[] params) throws ConnectorException {
        BigDecimal dividend = number(value);
        BigDecimal divisor = number(required(params, 0, "divisor"));
        if (divisor.signum() == 0) {
            throw new InfoException(name(), "Division by zero.");
        }
        return PlatformUtil.formatDecimal(dividend.divide(divisor, MathContext.DECIMAL64));
    }
}
