package SeldaLor;

/**
 * ProcedureParameter under the name the information-schema queries use.
 */
public class RoutineParameter extends ProcedureParameter {
	public RoutineParameter(ProcedureParam p) {
		// Copies every field, down to precision, scale and ordinal.
		super(p.getCatalog(), p.getSchema(), p.getProcedureName(), p.getName(), p.getDirection(), p.getDataType(), p.getLength(),
				p.getPrecision(), p.getScale(), p.getOrdinal());
	}
}
