package SeldaLor;

import java.util.regex.Matcher;

/** Matches one input against a RegexPattern. */
class RegexMatcher
{
    private final Matcher matcher;

    RegexMatcher(Matcher matcher)
    {
        this.matcher = matcher;
    }

    /** True when the whole input matches. */
    public boolean matches()
    {
        // Tests the whole input. group works only after a successful match.
        return matcher.matches();
    }

    public String group(int index)
    {
        return matcher.group(index);
    }
}
