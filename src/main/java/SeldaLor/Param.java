/*
 * Holds a statement parameter whose name is fixed at construction, while its type code and value
 * can change later.
 */
package SeldaLor;

/**
 * A named statement parameter with its SQL type (java.sql.Types) and value.
 */
public class Param {
	private final String name;
	private int dataType;
	private Object value;

	public Param(String name, int dataType, Object value) {
		this.name = name;
		this.dataType = dataType;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// A parameter named id with value 5 prints as id=5.
		return name + "=" + value;
	}
}
