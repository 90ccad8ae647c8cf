package SeldaLor;

/**
 * ProcedureParam under the name the procedure callers use.
 */
public class ProcedureParameter extends ProcedureParam {
	public ProcedureParameter(String catalog, String schema, String procedureName, String name, int direction, int dataType,
			int length, int precision, int scale, int ordinal) {
		// Adds nothing; ProcedureMetadata keeps instances of this class without rebuilding them.
		super(catalog, schema, procedureName, name, direction, dataType, length, precision, scale, ordinal);
	}
}
