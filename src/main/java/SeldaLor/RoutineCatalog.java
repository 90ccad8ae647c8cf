package SeldaLor;

/**
 * The stored procedures of a data source and their parameters, as routines.
 */
public class RoutineCatalog {
	private final DataSource source;

	public RoutineCatalog(DataSource source) {
		this.source = source;
	}

	/** The procedures of the schema and catalog (null for all). */
	public Routine[] getProcedures(String schema, String catalog) throws Exception {
		// A null answer from the source gives an empty array, never null.
		ProcedureInfo[] found = source.getProcedures(null, schema, catalog);
		Routine[] routines = new Routine[found == null ? 0 : found.length];
		for (int i = 0; i < routines.length; i++) {
			routines[i] = new Routine(found[i]);
		}
		return routines;
	}

	public RoutineParameter[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		// Unlike getProcedures, arguments go in catalog, schema, procedure order; null again gives
		// an empty array.
		ProcedureParam[] found = source.getProcedureParameters(catalog, schema, procedure);
		RoutineParameter[] params = new RoutineParameter[found == null ? 0 : found.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = new RoutineParameter(found[i]);
		}
		return params;
	}
}
