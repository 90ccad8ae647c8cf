package SeldaLor;

/** Small helpers of the grammar readers. */
class ParseUtil
{
    /** Parses a whole number; anything else is a grammar error. */
    public static int toInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            throw error("Expected a number but found '" + s + "'.");
        }
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** The error of a malformed grammar, for the caller to throw. */
    public static WrappedException error(String message)
    {
        return new WrappedException(310, message);
    }
}
