package SeldaLor;

/**
 * One column of a table's key: its name in the key, the table's column name, and the name of the
 * field the provider maps it to.
 */
public class IndexColumn {
	private final String name;
	private final String columnName;
	private final String fieldName;

	/**
	 * The three names are kept as given; none is checked or defaulted.
	 */
	public IndexColumn(String name, String columnName, String fieldName) {
		this.name = name;
		this.columnName = columnName;
		this.fieldName = fieldName;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
