package SeldaLor;

/**
 * A function whose only own member returns a fixed descriptor string with the function's title,
 * description and datetime output type. Everything else comes from AbstractFunction.
 */
public class SysDateTimeFunction extends AbstractFunction implements Function {

    @Override
    public String getDescription() {
        return "<rsb:info title='SYSDATETIME()' desc='Returns the current time stamp as a datetime value of the database system. It is equal to GETDATE and CURRENT_TIMESTAMP.'><ns prefix=SqlDate         name=http://www.vendor.example/formatters/string /><output desc='Returns the current time stamp of the database system.' xs:type='datetime'/></rsb:info>";
    }
}
