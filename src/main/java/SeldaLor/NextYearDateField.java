package SeldaLor;

/**
 * Date range from the start of next year to the start of the year after next.
 */
class NextYearDateField extends DateRange
{
	public NextYearDateField(DateContext context)
	{
		super(context);
	}

	@Override
	public String getName()
	{
		return "NEXT_YEAR";
	}

	@Override
	public TypedLiteral getStart()
	{
		Calendar calendar = new Calendar();
		calendar.addYears(1);

		// Only the year survives from the shifted date; month, day and time are reset to midnight
		// on January 1st, so a call on any day of this year gives the same value.
		Calendar newCalendar = new Calendar(calendar.getYear(), 1, 1, 0, 0, 0);
		return new TypedLiteral(DataType.DATETIME, ResponseParser.getInstance().formatDateTime(newCalendar));
	}

	@Override
	public TypedLiteral getEnd()
	{
		Calendar calendar = new Calendar();
		calendar.addYears(2);

		// Same as nextYearDate but two years ahead, giving the exclusive end of the range.
		Calendar newCalendar = new Calendar(calendar.getYear(), 1, 1, 0, 0, 0);
		return new TypedLiteral(DataType.DATETIME, ResponseParser.getInstance().formatDateTime(newCalendar));
	}
}
