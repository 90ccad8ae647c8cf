package SeldaLor;

/**
 * Maps query columns to entity columns and reads set values by position idx.
 */
public interface ColumnResolver {

	/**
	 *  Sets the script body.
	 */
	public void setScript(String script);

	/**
	 * Used to get the columns known/provided
	 */	
	public QueryColumn[] getColumns();

	/**
	 * Use for converting query column to entity column name.
	 */	
	public String getColumnName(Column column);
	
	/**
	 * Used to determine if a set has a value for the column at a specific position
	 */
	public boolean isColumnSet(Column column, int idx);
	
	/**
	 * Used to access the set value for a column
	 */
	public Object getValue(Object tax, Column column, int idx);
}
