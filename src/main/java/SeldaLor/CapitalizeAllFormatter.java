/*
 * Uppercases the first letter found after each word break and copies every other character
 * unchanged; empty input gives an empty string.
 */
package SeldaLor;

public class CapitalizeAllFormatter extends BaseFunction implements Function
{
    public CapitalizeAllFormatter()
    {
    }

    @Override
    public String getDescription()
    {
        StringBuilder info = new StringBuilder();
        info.append("<rsb:info title='[rss:attr | capitalizeall()]' desc='Returns the original attribute value with the first character of all words capitalized.'>");
        info.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />");
        info.append("<output desc='The attribute value with the first letter of all words capitalized.'/>");
        info.append("</rsb:info>");

        return info.toString();
    }

    @Override
    public String format(String value, String[] parameters) throws InfoException
    {
        if (PlatformUtil.isEmpty(value)) return "";

        StringBuffer sb = new StringBuffer();

        // Starts true so the value's first letter is raised. It stays true across non-letters, so
        // "1abc" becomes "1Abc".
        boolean bCapitalize = true;

        char[] data = value.toCharArray();

        for (int i = 0; i < data.length; ++i)
        {
            char c = data[i];

            // Only the first letter is changed and a hyphen is not a break, so "hello-world" gives
            // "Hello-world".
            if (bCapitalize == true && Character.isLetter(c))
            {
                sb.append(Character.toUpperCase(c));
                bCapitalize = false;
            }
            else
            {
                sb.append(c);
            }

            // the next letter is capitalized after a space, dot, quote or line break.
            if (c == ' ' || c == '.' || c == '"' || c == '\r' || c == '\n')
            {
                // The flag is set after the character is appended, so the break character itself
                // is never changed; "a.b c" becomes "A.B C".
                bCapitalize = true;
            }
        }

        return sb.toString();
    }
}
