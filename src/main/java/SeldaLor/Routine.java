package SeldaLor;

/**
 * ProcedureInfo under the name the information-schema queries use.
 */
public class Routine extends ProcedureInfo {
	public Routine(ProcedureInfo p) {
		// Copies catalog, schema, name, description and data type; nothing else carries over.
		super(p.getCatalog(), p.getSchema(), p.getName(), p.getDescription(), p.getDataType());
	}
}
