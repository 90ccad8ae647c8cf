/*
 * Forwards the name, user and parameters to one ProcedureDefinition that the builder owns; build
 * returns that definition's create statement text.
 */
package SeldaLor;

/**
 * Writes a routine's CREATE PROCEDURE text through ProcedureDefinition.
 */
public class RoutineDefinitionBuilder {
	private final ProcedureDefinition definition = new ProcedureDefinition();

	public void setName(String name) {
		definition.setProcedureName(name);
	}

	public void setUser(String user) {
		definition.setUser(user);
	}

	public void setParameters(RoutineParameter[] parameters) {
		definition.setParameters(parameters);
	}

	public String build() {
		return definition.getCreateStatement();
	}
}
