/*
 * A formatter that tests whether a value is made only of letters, returning strings the caller
 * chooses for the yes and no outcomes. getDescription supplies the info markup that documents the
 * two optional arguments.
 */
package SeldaLor;

public class AlphaCheckFunction extends BaseFormatter  implements Function
{

  @Override
  public String getDescription() {
    return
      "<rsb:info title='[rss:attr | " 
      +  PlatformUtil.getName(this)
      + "([ifalpha][, ifnotalpha])]' desc='Returns true (or ifalpha) if all characters in the attribute value are alphabetic and there is at least one character, false (or ifnotalpha) otherwise.'>"
      + "<ns prefix=String         name=http://www.formatters.example/formatters/string />"
      + "<input name='ifalpha' desc='The optional value returned if the attribute value is alphabetic.' default= 'true' />"
      + "<input name='ifnotalpha' desc='The optional value returned if the attribute value is not alphabetic.' default= 'false' />"
      + "<output desc='The string true/false or ifalpha/ifnotalpha as described.'/>"
      + "</rsb:info>";

  }

  @Override
  public String format(String svalue, String[] args) throws InfoException {

    // A missing argument falls back to "true" or "false", so args ["Y"] gives "Y" for letters and
    // "false" otherwise.
    final String ifAlpha    = (args != null && args.length > 0) ? args[0] : "true";
    final String ifNotAlpha = (args != null && args.length > 1) ? args[1] : "false";

    // Null or empty input counts as not alphabetic, which enforces the at-least-one-character
    // rule.
    if (PlatformUtil.isNullOrEmpty(svalue)) 
      return ifNotAlpha;

    for (int i=0; i < svalue.length(); i++) {
      // Character.isLetter accepts letters from any script, so "é" passes, while "a1" or "a b"
      // stops at the first non-letter.
      if (!Character.isLetter(svalue.charAt(i)))
        return ifNotAlpha;
    }
    return ifAlpha;
  }
}
