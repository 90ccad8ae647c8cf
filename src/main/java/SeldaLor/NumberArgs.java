package SeldaLor;

/** NumberUtils under the name some SQL functions use, with the names they call. */
public class NumberArgs extends NumberUtils {
    public static boolean tryParseDouble(String text, double[] result) {
        // Same contract as parseDouble: result[0] is set only when true is returned.
        return parseDouble(text, result);
    }

    public static void reportInvalid(String function, String value) throws InfoException {
        throwNotNumeric(function, value);
    }
}
