/*
 * Declares the setters a parameter target offers for text, numbers, labels, pairs, options, hints,
 * binary content, flags and named values; most take an integer position.
 */
package SeldaLor;

public interface ParameterWriter extends ParameterTarget {
  public void setText(int position, String text);

  /**
   * The number value is passed as text, together with an attribute name.
   */
  public void setNumber(
      String attributeName,
      int position,
      String value);

  public void setDescription(int position, String description);

  public void setLabel(int position, String label);

  public void setTextWithLength(
      int position,
      String text,
      int maxLength,
      String regex);

  public void setFormattedText(
      int position,
      String description,
      int version,
      String text);

  public void setPair(
      int position,
      String first,
      String second);

  /**
   * Sized by width and height rather than addressed by a position.
   */
  public void setFlagsAt(
      int width,
      String title,
      int height,
      String alternativeText,
      boolean[] flags);

  public void setOption(int position, String option);

  public void setHint(int position, String hint);

  public void setBinary(
      int position,
      String mimeType,
      int maxSize,
      String fileName,
      String embeddedText,
      byte[] embeddedData);

  /**
   * Here the position is passed as text.
   */
  public void setNamed(String name, String title, String position);

  public void setNamedFull(
      String name,
      String value,
      String unit,
      String title,
      String position);

  public void setNamedNumbered(
      String name,
      String value,
      String unit,
      int width,
      String title);
}
