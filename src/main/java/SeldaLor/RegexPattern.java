/*
 * Compiles a regex once and gives a RegexMatcher for each input.
 */
package SeldaLor;

import java.util.regex.Pattern;

/** A compiled regular expression. */
class RegexPattern
{
    private final Pattern pattern;

    public RegexPattern(String regex)
    {
        // Invalid syntax throws PatternSyntaxException from this constructor.
        this.pattern = Pattern.compile(regex);
    }

    public RegexMatcher matcher(String input)
    {
        return new RegexMatcher(pattern.matcher(input));
    }
}
