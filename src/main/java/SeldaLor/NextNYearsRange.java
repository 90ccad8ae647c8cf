/*
 * Supplies the NEXT_N_YEARS date range as DATETIME literals formatted by the context. The range
 * runs from midnight, January 1st of the year after new Calendar()'s year, to midnight, January
 * 1st, count years later.
 */
package SeldaLor;

class NextNYearsRange extends DateRange {
  public NextNYearsRange(DateContext context) { super(context); }

  @Override
  public String getName() {
    return "NEXT_N_YEARS";
  }

  @Override
  public TypedLiteral getStart() {
    Calendar calendar = new Calendar();
    calendar.addYears(1);
    calendar = new Calendar(calendar.getYear(), 1, 1, 0, 0, 0);
    return new TypedLiteral(DataType.DATETIME, context.getDateFormatter().format(calendar));
  }

  @Override
  public TypedLiteral getEnd() {
    Calendar calendar = new Calendar();
    // For a starting year Y and count 2, start is January 1st of Y+1 and end is January 1st of
    // Y+3, spanning two whole years.
    calendar.addYears(1 + this.count);

    // advance by the given number of years and give back midnight of January 1st
    calendar = new Calendar(calendar.getYear(), 1, 1, 0, 0, 0);
    return new TypedLiteral(DataType.DATETIME, context.getDateFormatter().format(calendar));
  }

}
