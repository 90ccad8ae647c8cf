/*
 * Implements ISDATE, which returns Integer 1 when the first argument parses as a date, using the
 * optional second argument as its format, and 0 otherwise.
 */
package SeldaLor;

public class IsDateFunction extends FunctionBase
{
  public IsDateFunction()
  {
    super("ISDATE", 4, 1, 2);
  }

  @Override
  public Object evaluate(EvalContext evalContext, Object[] args) throws Exception
  {
    // Returns 0 for a null argument or an empty string, and 1 or 0 otherwise.
    checkArguments(args);

    if (isNull(args[0])) {
      return 0;
    }
    String value = ValueConverter.asString(args[0], (String) null);
    String format = "";
    if (args.length > 1) {
      format = ValueConverter.asString(args[1], (String) null);
    }

    if ((value == null) || (value.length() <= 0)) {
      return 0;
    }
    boolean valid = false;
    try {
      // A null or empty format falls back to Calendar.parse; any exception thrown by either parse
      // yields 0.
      if ((format == null) || (format.length() <= 0))
        Calendar.parse(value);
      else {
        Calendar.parseWithFormat(value, format);
      }
      valid = true;
    } catch (Exception e) {
      valid = false;
    }
    return valid ? Integer.valueOf(1) : Integer.valueOf(0);
  }
}
