/*
 * A formatter function that joins all values of an attribute with a separator, by default a single
 * space, and describes itself and its optional separator input in an info markup string.
 */
package SeldaLor;

public class ImplodeFormatter implements Function {
  @Override
  public String getDescription() {
    return "<rsb:info title='"
        + "[rss:attr | "
        + StringUtil.getName(this)
        + "([separator])]' "
        + "desc='Implodes multiple values to a string separated "
        + "by a separator.'>"
        + "<ns prefix=String         name=http://www.formatters.example/formatters/string />"
        + "<input name='separator' desc='The optional separator.' default=' ' />"
        + "<output desc='All the values of the attribute concatenated using the "
        + "separator.'/>"
        + "</rsb:info>";
  }

  @Override
  public String format(String[] values, String[] params) throws ConnectorException {
    String separator = " ";

    // A missing attribute is an error, while an empty array yields "".
    if (values == null) {
      throw new ConnectorException(
          StringUtil.getName(this),
          "The attribute must exist for it to be imploded.");
    }

    if (params != null && params.length > 0) {
      separator = params[0];
    }

    StringBuilder builder = new StringBuilder();

    // Values "a" and "b" with separator "," give "a,b"; a null value is appended as "null".
    for (int index = 0; index < values.length; index++) {
      if (index != 0) {
        builder.append(separator);
      }
      builder.append(values[index]);
    }
    return builder.toString();
  }
}
