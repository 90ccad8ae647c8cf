/*
 * Turns a java.sql.Date or Calendar into a string using the column's date format, or "yyyy-MM-dd"
 * when that format is empty, in the column's time zone. A null source stays null, and any other
 * type raises InfoException.
 */
package SeldaLor;

import java.sql.Date;

class DateValueCast implements ValueCast
{
    @Override
    public Object cast(Object source, ColumnFormat column) throws Exception
    {
        if (source == null) return null;

        String defaultFormat = "yyyy-MM-dd";

        if (!PlatformUtil.isEmpty(column.dateFormat))
        {
            defaultFormat = column.dateFormat;
        }

        if (source instanceof Date)
        {
            // The date's millisecond time builds a Calendar, so both branches format the same way.
            return new Calendar(((Date)source).getTime()).format(defaultFormat, column.timeZone);
        }
        else if (source instanceof Calendar)
        {
            return (((Calendar)source).format(defaultFormat, column.timeZone));
        }

        throw new InfoException("DateValueCast", "The column type is not the same as the object type(" + source.getClass().getName() + ")");
    }
}
