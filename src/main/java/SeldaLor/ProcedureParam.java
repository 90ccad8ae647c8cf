/*
 * Holds one stored-procedure parameter as immutable fields set by the constructor, and its
 * direction code decides how isInput and isOutput classify it. getType and getSize return the same
 * values as getDataType and getLength.
 */
package SeldaLor;

/**
 * A parameter of a stored procedure: its direction (1 input, 2 input/output, 4 output, 5 return
 * value, 6 result column), SQL type and size.
 */
public class ProcedureParam {
	/**
	 * Direction codes compared against the direction field; isInput and isOutput test only these
	 * values.
	 */
	public static final int INPUT = 1;
	public static final int INPUT_OUTPUT = 2;
	public static final int OUTPUT = 4;
	public static final int RETURN_VALUE = 5;
	public static final int RESULT_COLUMN = 6;

	private final String catalog;
	private final String schema;
	private final String procedureName;
	private final String name;
	private final int direction;
	private final int dataType;
	private final int length;
	private final int precision;
	private final int scale;
	private final int ordinal;

	public ProcedureParam(String catalog, String schema, String procedureName, String name, int direction, int dataType,
			int length, int precision, int scale, int ordinal) {
		this.catalog = catalog;
		this.schema = schema;
		this.procedureName = procedureName;
		this.name = name;
		this.direction = direction;
		this.dataType = dataType;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.ordinal = ordinal;
	}

	public String getCatalog() { return catalog; }
	public String getSchema() { return schema; }
	public String getProcedureName() { return procedureName; }
	public String getName() { return name; }
	public int getDirection() { return direction; }
	public int getDataType() { return dataType; }
	public int getType() { return dataType; }
	public int getLength() { return length; }
	public int getSize() { return length; }
	public int getPrecision() { return precision; }
	public int getScale() { return scale; }
	public int getOrdinal() { return ordinal; }

	/**
	 * INPUT_OUTPUT (2) counts as both input and output; any other code, such as 4, 5 or 6, is not
	 * input.
	 */
	public boolean isInput() {
		return direction == INPUT || direction == INPUT_OUTPUT;
	}

	/**
	 * A RETURN_VALUE (5) is neither input nor output under these checks, while a RESULT_COLUMN (6)
	 * counts as output.
	 */
	public boolean isOutput() {
		return direction == OUTPUT || direction == INPUT_OUTPUT || direction == RESULT_COLUMN;
	}
}
