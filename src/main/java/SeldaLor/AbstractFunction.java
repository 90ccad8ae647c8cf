package SeldaLor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SQL GETDATE function: the current local time stamp. Names such as SYSDATETIME only give it
 * their own description.
 */
public abstract class AbstractFunction extends ScalarFunction {
    public String evaluate(String[] args) throws ConnectorException {
        // A null array, an empty one, or one holding only a null counts as no arguments.
        if (args != null && args.length > 0 && !(args.length == 1 && args[0] == null)) {
            throw ErrorFactory.create("GETDATE", "This function takes no parameters.", new Object[0]);
        }
        // A new SimpleDateFormat each call, since instances must not be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
}
