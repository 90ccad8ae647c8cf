/*
 * Implements SQL CAST. evaluate converts its first argument to the type named by the second, with
 * an optional precision as the third argument and an optional scale as the fourth.
 * createExpression describes the result column at planning time from the same arguments when they
 * are constants. getSqlType, getPrecision and getScale read slots 1, 2 and 3 of whatever array
 * they get, so evaluate, createExpression and getCastArgs all share one parsing path. Several
 * targets have their own branches; the rest round-trip through SqlValues.converter as a string.
 */
package SeldaLor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;

public class CastFunction
extends FunctionBase {
    public static final String FUNCTION_NAME = "CAST";
    /**
     * Returned by ignoresNulls; the no-argument constructor leaves it false.
     */
    private boolean ignoreNulls = false;

    public CastFunction() {
        this(false);
    }

    public CastFunction(boolean ignoreNulls) {
        super(FUNCTION_NAME, -99, 2, 255);
        this.ignoreNulls = ignoreNulls;
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] parameters) throws Exception {
        // Without a type argument there is nothing to cast to, so null is returned before the type
        // name is read.
        if (parameters == null || parameters.length <= 1) {
            return null;
        }
        // The type name is resolved before the null check below, so an unsupported or unknown name
        // raises an error even when the value is null.
        int dataType = CastFunction.getSqlType(parameters);
        int targetScale = CastFunction.getScale(parameters);
        Object argument = parameters[0];
        if (argument == null) {
            return null;
        }
        // Input that is not a Calendar is formatted and parsed with type code 93 and scale 0, and
        // the result is cast to Calendar; only its year, month and day are kept.
        if (dataType == 91) {
            if (!(argument instanceof Calendar)) {
                String dateString = SqlValues.converter.format(argument);
                argument = SqlValues.converter.parse(dateString, 93, 0);
            }
            Calendar dateCalendar = (Calendar)argument;
            return SqlValues.createDate(dateCalendar.getYear(), dateCalendar.getMonth(), dateCalendar.getDay());
        }
        if (dataType == 92) {
            // The UseRSBTime setting, false unless set, chooses RsbTime over the SqlValues time
            // object; an RsbTime input is returned unchanged whatever the setting.
            boolean useRSBTime = this.getBooleanOption(context.getSettings(), ConnectionOption.UseRSBTime, false);
            if (argument instanceof RsbTime) {
                return argument;
            }
            if (argument instanceof Calendar) {
                Calendar timeCalendar = (Calendar)argument;
                if (useRSBTime) {
                    return RsbTime.of(timeCalendar.getHour(), timeCalendar.getMinute(), timeCalendar.getSecond(), timeCalendar.getMillisecond());
                }
                return SqlValues.createTime(timeCalendar.getHour(), timeCalendar.getMinute(), timeCalendar.getSecond(), timeCalendar.getMillisecond());
            }
            // Any other input goes through a string and the same Calendar parse as the date
            // branch, keeping hour, minute, second and millisecond.
            String timeString = SqlValues.converter.format(argument);
            Calendar cal2 = (Calendar)SqlValues.converter.parse(timeString, 93, 0);
            if (useRSBTime) {
                return RsbTime.of(cal2.getHour(), cal2.getMinute(), cal2.getSecond(), cal2.getMillisecond());
            }
            return SqlValues.createTime(cal2.getHour(), cal2.getMinute(), cal2.getSecond(), cal2.getMillisecond());
        }
        if (dataType == 93) {
            if (!(argument instanceof Calendar)) {
                // Uses the context's converter rather than SqlValues.converter; a Calendar passes
                // through unchanged.
                argument = context.getConverter().toCalendar(argument, (Calendar)null);
            }
            return argument;
        }
        if (dataType == 3) {
            // When neither precision nor scale is given, both are -1 and this check passes.
            int targetPrecision = CastFunction.getPrecision(parameters);
            if (targetScale > targetPrecision) {
                throw SqlErrors.create(FUNCTION_NAME, "The scale should be less than or equals to the precision.", new Object[0]);
            }
            if (targetPrecision > -1) {
                String decimalString = SqlValues.converter.format(argument);
                if (decimalString != null && !decimalString.equals("")) {
                    int i;
                    boolean allNumbers;
                    boolean isPositive = true;
                    if (decimalString.charAt(0) == '-') {
                        isPositive = false;
                    }
                    int len = decimalString.length();
                    // count the digits before the decimal point; a single leading "0" does not count
                    int count = 0;
                    allNumbers = true;
                    i = isPositive ? 0 : 1;
                    while (i < len) {
                        if (decimalString.charAt(i) == '.') {
                            // Traces: "123.45" ends with count 3; "0.5" counts its 0 and resets to
                            // 0 here; "-0.5" skips the sign and also ends at 0; "10.5" keeps 2
                            // because count is not 1.
                            if (count == 1 && i - 1 >= 0 && decimalString.charAt(i - 1) == '0') {
                                count = 0;
                            }
                            allNumbers = false;
                        } else if (allNumbers) {
                            ++count;
                        }
                        ++i;
                    }
                    // Example: precision 2 with "123.45" throws here, since 3 digits precede the
                    // point.
                    if (targetPrecision < count) {
                        throw SqlErrors.create(FUNCTION_NAME, "The precision '{0}' specified in the CAST function is invalid.", new Object[]{targetPrecision});
                    }
                    BigDecimal bigDecimal = (BigDecimal)SqlValues.converter.parse(decimalString, dataType, targetScale);
                    // A missing scale becomes 0 only after parsing, so the parse above still
                    // received -1.
                    if (targetScale == -1) {
                        targetScale = 0;
                    }
                    // Integer digits plus scale must fit the precision: "123.45" with precision 5
                    // passes at scale 2 and throws at scale 3.
                    if (targetScale > targetPrecision - count) {
                        throw SqlErrors.create(FUNCTION_NAME, "The scale '{0}' specified in the CAST function is invalid.", new Object[]{targetScale});
                    }
                    // HALF_UP: "123.45" at scale 1 gives 123.5, and with no scale given it gives
                    // 123.
                    return bigDecimal.setScale(targetScale, RoundingMode.HALF_UP);
                }
                // A null or empty formatted value casts to zero rather than null.
                return BigDecimal.ZERO;
            }
            // No precision given: the formatted value is parsed with the raw scale, which may
            // still be -1.
            String decimalString = SqlValues.converter.format(argument);
            return SqlValues.converter.parse(decimalString, dataType, targetScale);
        }
        if (dataType == -5) {
            String longString = SqlValues.converter.format(argument);
            // Non-numeric text throws from this constructor, outside the try below, so it does not
            // get the LONG message.
            BigDecimal bigDecimal = new BigDecimal(longString);
            // drop the fractional part, rounding toward zero
            BigDecimal roundedDecimal = bigDecimal.abs().compareTo(BigDecimal.ONE) < 0 ? BigDecimal.ZERO : (bigDecimal.compareTo(BigDecimal.ZERO) < 0 ? bigDecimal.round(new MathContext(bigDecimal.precision() - bigDecimal.scale(), RoundingMode.CEILING)) : bigDecimal.round(new MathContext(bigDecimal.precision() - bigDecimal.scale(), RoundingMode.FLOOR)));
            // Magnitudes below 1 go straight to zero because their precision minus scale is 0 or
            // less (0.75 gives 2 - 2 = 0, 0.05 gives 1 - 2 = -1), which MathContext would not
            // round or would reject. Otherwise 123.78 rounds to 3 digits: FLOOR gives 123, and
            // CEILING gives -123 for -123.78. longValueExact then fails beyond the long range,
            // which is reported with the LONG message.
            try {
                return roundedDecimal.longValueExact();
            }
            catch (Exception e) {
                throw FunctionErrors.create("Function", FunctionErrors.format("The value '{0}' can't be cast to LONG.", new Object[]{longString}), new Object[0]);
            }
        }
        if (dataType == 4) {
            Double d;
            String integerString = SqlValues.converter.format(argument);
            try {
                // Parsing as a double accepts text like "12.9"; intValue later truncates toward
                // zero, giving 12, or -12 for "-12.9".
                d = Double.parseDouble(integerString);
            }
            catch (Exception e) {
                throw FunctionErrors.create("Function", FunctionErrors.format("The value '{0}' can't be cast to INTEGER.", new Object[]{integerString}), new Object[0]);
            }
            // The bounds are the int range as doubles, so 2147483647.5 is rejected rather than
            // truncated.
            if (d < -2.147483648E9 || d > 2.147483647E9) {
                throw FunctionErrors.create("Function", FunctionErrors.format("The value '{0}' can't be cast to INTEGER.", new Object[]{integerString}), new Object[0]);
            }
            return d.intValue();
        }
        if (dataType == 5) {
            Float f;
            String shortString = SqlValues.converter.format(argument);
            try {
                f = Float.valueOf(Float.parseFloat(shortString));
            }
            catch (Exception e) {
                // Unlike the INTEGER branch, a parse failure reports the underlying exception's
                // message.
                throw FunctionErrors.create("Function", ExceptionUtil.getMessage(e), new Object[0]);
            }
            // shortValue truncates toward zero after this range check, so 12.7 gives 12.
            if (f.floatValue() < -32768.0f || f.floatValue() > 32767.0f) {
                throw FunctionErrors.create("Function", FunctionErrors.format("The value '{0}' can't be cast to SHORT", new Object[]{shortString}), new Object[0]);
            }
            return Short.valueOf(f.shortValue());
        }
        if (dataType == 12) {
            if (argument instanceof Calendar) {
                Calendar timeCalendar = (Calendar)argument;
                // Kind 1 gets the date-only pattern, kind 2 a time pattern that adds fff only when
                // milliseconds are nonzero; any other kind uses the converter's own format.
                if (1 == timeCalendar.getKind()) {
                    return timeCalendar.format("yyyy-MM-dd");
                }
                if (2 == timeCalendar.getKind()) {
                    if (timeCalendar.getMillisecond() != 0) {
                        return timeCalendar.format("HH:mm:ss.fff");
                    }
                    return timeCalendar.format("HH:mm:ss");
                }
                return SqlValues.converter.format(timeCalendar);
            }
            if (argument instanceof byte[]) {
                byte[] bytes = (byte[])argument;
                // Decoded as windows-1252, one character per byte.
                return new String(bytes, Charset.forName("windows-1252"));
            }
            return SqlValues.converter.format(argument);
        }
        if (dataType == 66647) {
            // Values of any length other than 32 are returned trimmed but otherwise unchanged, and
            // their characters are not checked.
            String guidString = SqlValues.converter.format(argument).trim();
            // a 32-digit GUID without separators gets the usual hyphens
            if (guidString.length() == 32) {
                String data1 = guidString.substring(0, 8);
                String data2 = guidString.substring(8, 12);
                String data3 = guidString.substring(12, 16);
                String data4 = guidString.substring(16, 20);
                String data5 = guidString.substring(20);
                // Groups of 8, 4, 4, 4 and 12 characters, so 32 characters become 36 with the
                // hyphens.
                guidString = data1 + '-' + data2 + '-' + data3 + '-' + data4 + '-' + data5;
            }
            return guidString;
        }
        // Every type code without a branch above is formatted to a string and parsed as the target
        // type with the given scale.
        String inputString = SqlValues.converter.format(argument);
        return SqlValues.converter.parse(inputString, dataType, targetScale);
    }

    /**
     * Only constant arguments feed the type, precision and scale; slot 0 stays null because
     * getSqlType, getPrecision and getScale never read it.
     */
    @Override
    public SqlExpression createExpression(SqlExpression[] argumentsArray) throws Exception {
        int scale;
        int argumentCount = argumentsArray.length;
        Object[] constantArray = new Object[argumentsArray.length];
        boolean deterministic = false;
        // The result is marked deterministic only when the first argument is a column that reports
        // itself deterministic; otherwise it stays false.
        if (argumentCount >= 1 && argumentsArray[0].getColumn() != null) {
            deterministic = argumentsArray[0].getColumn().isDeterministic();
        }
        if (argumentCount >= 2 && argumentsArray[1].getConstant() != null) {
            constantArray[1] = argumentsArray[1].getConstant().getValue();
        }
        if (argumentCount >= 3 && argumentsArray[2].getConstant() != null) {
            constantArray[2] = argumentsArray[2].getConstant().getValue();
        }
        if (argumentCount >= 4 && argumentsArray[3].getConstant() != null) {
            constantArray[3] = argumentsArray[3].getConstant().getValue();
        }
        int dataType = CastFunction.getSqlType(constantArray);
        int precision = CastFunction.getPrecision(constantArray);
        // An absent or negative precision or scale falls back to the type's default from
        // SqlTypeInfo, and the column size is derived from the type and that precision.
        if (precision < 0) {
            precision = SqlTypeInfo.getDefaultPrecision(dataType);
        }
        if ((scale = CastFunction.getScale(constantArray)) < 0) {
            scale = SqlTypeInfo.getDefaultScale(dataType);
        }
        int length = SqlTypeInfo.getColumnSize(dataType, precision);
        ColumnInfo customFunctionDescriptor = new ColumnInfo(-1, "", "", "", "", FUNCTION_NAME, FUNCTION_NAME, dataType, 0, length, precision, scale, false, false, false, true, true, deterministic, false, null, null, null);
        return new ColumnExpression(customFunctionDescriptor, null);
    }

    @Override
    public boolean ignoresNulls() {
        return this.ignoreNulls;
    }

    /**
     * The function itself always reports deterministic, while createExpression marks the result
     * column by the first argument's column.
     */
    @Override
    public boolean isDeterministic() {
        return true;
    }

    /**
     * Arguments 2 to 4 of the parsed call are read as translated constants: the type as a string,
     * and precision and scale as ints with -1 as fallback. Returns {sqlType, precision, scale}.
     */
    public static int[] getCastArgs(FunctionExpression functionExpression) throws Exception {
        ExpressionList parameters = functionExpression.getArguments();
        Object[] results = new Object[parameters.size()];
        if (parameters.size() >= 2) {
            results[1] = ((TranslatedExpression)parameters.get(1)).getConstant().asString((String)null);
        }
        if (parameters.size() >= 3) {
            results[2] = ((TranslatedExpression)parameters.get(2)).getConstant().asInt(-1);
        }
        if (parameters.size() >= 4) {
            results[3] = ((TranslatedExpression)parameters.get(3)).getConstant().asInt(-1);
        }
        return new int[]{CastFunction.getSqlType(results), CastFunction.getPrecision(results), CastFunction.getScale(results)};
    }

    /**
     * Matching is case-insensitive and order-sensitive: the datetime prefix is tested before the
     * date prefix, so "datetime2" maps to datetime. "real" maps to float while "float" maps to
     * double. Binary names get their own not-supported error; anything else unmatched is an
     * unknown datatype.
     */
    public static int getSqlType(Object[] parameters) throws Exception {
        String dataTypeName;
        String dataTypeInput = ((String)parameters[1]).toLowerCase();
        if (dataTypeInput.equals("varchar") || dataTypeInput.equals("string") || dataTypeInput.equals("nvarchar") || dataTypeInput.equals("nchar") || dataTypeInput.equals("char")) {
            dataTypeName = "string";
        } else if (dataTypeInput.equals("tinyint")) {
            dataTypeName = "tinyint";
        } else if (dataTypeInput.startsWith("short") || dataTypeInput.equals("smallint")) {
            dataTypeName = "short";
        } else if (dataTypeInput.startsWith("int")) {
            dataTypeName = "int";
        } else if (dataTypeInput.equals("long") || dataTypeInput.equals("bigint")) {
            dataTypeName = "long";
        } else if (dataTypeInput.equals("real")) {
            dataTypeName = "float";
        } else if (dataTypeInput.equals("double") || dataTypeInput.equals("float")) {
            dataTypeName = "double";
        } else if (dataTypeInput.equals("decimal") || dataTypeInput.equals("numeric") || dataTypeInput.equals("number")) {
            dataTypeName = "decimal";
        } else if (dataTypeInput.equals("bool") || dataTypeInput.equals("boolean")) {
            dataTypeName = "boolean";
        } else if (dataTypeInput.startsWith("datetime") || dataTypeInput.equals("timestamp")) {
            dataTypeName = "datetime";
        } else if (dataTypeInput.startsWith("date")) {
            dataTypeName = "date";
        } else if (dataTypeInput.equals("time")) {
            dataTypeName = "time";
        } else if (dataTypeInput.equals("guid") || dataTypeInput.equals("uuid")) {
            dataTypeName = "uuid";
        } else if (dataTypeInput.equals("binary") || dataTypeInput.equals("varbinary") || dataTypeInput.equals("longvarbinary")) {
            throw SqlErrors.create("sql:function", "{0} is not supported as a target type for CAST.", new Object[]{dataTypeInput});
        } else {
            throw SqlErrors.create("sql:function", "Unknown datatype: {0}.", new Object[]{dataTypeInput});
        }
        return TypeNames.toSqlType(dataTypeName);
    }

    /**
     * Returns -1 when the array has fewer than three entries; conversion errors are rethrown as a
     * plain Exception carrying only the message.
     */
    public static int getPrecision(Object[] parameters) throws Exception {
        try {
            if (parameters.length < 3) {
                return -1;
            }
            return Convert.toInt(parameters[2], -1);
        }
        catch (Exception e) {
            throw new Exception(ExceptionUtil.getMessage(e));
        }
    }

    /**
     * Same as getPrecision, but reads slot 3 and needs at least four entries.
     */
    public static int getScale(Object[] parameters) throws Exception {
        try {
            if (parameters.length < 4) {
                return -1;
            }
            return Convert.toInt(parameters[3], -1);
        }
        catch (Exception e) {
            throw new Exception(ExceptionUtil.getMessage(e));
        }
    }
}
