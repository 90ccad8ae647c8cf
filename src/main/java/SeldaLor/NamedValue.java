package SeldaLor;

/**
 * A name paired with an expression value.
 */
public final class NamedValue
{
  /**
   * Both fields are final and set only in the constructor, so a NamedValue never changes. Neither
   * argument is checked for null.
   */
  private final String name;
  private final TranslatedExpression value;

  /**
   * Creates a new instance of NamedValue.
   *
   * @param nameIn  The name of this value.
   * @param valueIn The value that would be bound to this name.
   */
  public NamedValue(String nameIn, TranslatedExpression valueIn)
  {
    name = nameIn;
    value = valueIn;
  }

  /**
   * Gets the name.
   * @return The name of this value.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Gets the value.
   * @return The expression that's bound to this name.
   */
  public TranslatedExpression getValue()
  {
    return value;
  }
}
