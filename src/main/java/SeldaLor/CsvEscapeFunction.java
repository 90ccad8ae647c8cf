/*
 * Formatter that ignores its extra arguments and returns the given value CSV-escaped into a single
 * line by PlatformUtil.csvEscape; getDescription supplies fixed info markup describing its use and
 * output.
 */
package SeldaLor;

public class CsvEscapeFunction extends BaseFunction implements Function {
    @Override
    public String getDescription() {
        return "<rsb:info title='[rss:attr | csvescape()]' desc='Converts the attribute value to a CSV-escaped, single-line string.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='A CSV-escaped version of the attribute value.'/></rsb:info>";
    }

    @Override
    public String format(String name, String[] args) throws InfoException {
        return PlatformUtil.csvEscape(name);
    }
}
