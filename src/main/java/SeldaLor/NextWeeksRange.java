package SeldaLor;

/**
 * Returns the range of the next N weeks, starting at the
 * beginning of the next week.
 *
 */
class NextWeeksRange extends DateRange {

  public
  NextWeeksRange(DateContext context) {
    super(context);
  }

  @Override
  public
  String getName() {
    return "NEXT_N_WEEKS";
  }

  /**
   * @return the start date/time of the range.
   */
  @Override
  public
  TypedLiteral getStart() {
    Calendar c = new Calendar();
    // Skip to the beginning of the next week.
    c.addDays(7 - c.getDayOfWeek());

    // Round time component down.
    c = new Calendar(
      c.getYear(),
      c.getMonth(),
      c.getDay(),
      0,
      0,
      0);

    return new TypedLiteral(
      DataType.DATETIME,
      this.context.getConverter().convert(c));
  }

  /**
   * @return the end date/time of the range.
   */
  @Override
  public
  TypedLiteral getEnd() {
    Calendar c = new Calendar();

    // Skip past the next N weeks.
    c.addDays(7 - c.getDayOfWeek() + (7 * this.count));

    // Round time component down.
    c = new Calendar(
      c.getYear(),
      c.getMonth(),
      c.getDay(),
      0,
      0,
      0);

    return new TypedLiteral(
      DataType.DATETIME,
      this.context.getConverter().convert(c));
  }

} // End of NextWeeksRange class.
