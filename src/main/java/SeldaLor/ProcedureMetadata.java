/*
 * Collects a stored procedure's parameters into a list that keeps the array's order. Each plain
 * ProcedureParam is copied into a ProcedureParameter with the same fields, and ProcedureParameter
 * instances are kept as they are.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a stored procedure, in the order the source declares them.
 */
public class ProcedureMetadata {
	private final List<ProcedureParameter> parameters = new ArrayList<>();

	public ProcedureMetadata(ProcedureParam[] params) {
		// A null array gives an empty list.
		for (ProcedureParam p : params == null ? new ProcedureParam[0] : params) {
			parameters.add(p instanceof ProcedureParameter ? (ProcedureParameter) p
					: new ProcedureParameter(p.getCatalog(), p.getSchema(), p.getProcedureName(), p.getName(), p.getDirection(),
							p.getDataType(), p.getLength(), p.getPrecision(), p.getScale(), p.getOrdinal()));
		}
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public List<ProcedureParameter> getParameters() {
		return parameters;
	}

	public int getParameterCount() {
		return parameters.size();
	}

	public ProcedureParameter getParameter(int index) {
		return parameters.get(index);
	}
}
