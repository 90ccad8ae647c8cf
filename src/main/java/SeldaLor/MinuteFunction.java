/*
 * Returns the minute of its single argument cast to a Calendar. The argument count is checked
 * first, and a null argument yields null.
 */
package SeldaLor;

public class MinuteFunction extends FunctionBase
{
    public MinuteFunction()
    {
        super("MINUTE", 4, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception
    {
        checkArgCount(args);

        if (isNull(args[0])) return null;

        Calendar cal = dateCast.cast(args[0], new Calendar());
        return cal.getMinute();
    }
}
