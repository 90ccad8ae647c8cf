package SeldaLor;

/**
 * What a table function runs on: the engine connection's access, its context and parameters,
 * with the procedure metadata of the source.
 */
public class ProcedureConnection {
	private final DataAccess access;
	private final DateContext context;
	private final ParamList parameters;

	public ProcedureConnection(DataAccess access, DateContext context, ParamList parameters) {
		this.access = access;
		this.context = context;
		this.parameters = parameters;
	}

	public DataAccess getAccess() {
		return access;
	}

	public ParamList getParameters() {
		return parameters;
	}

	/** The parameters and result columns of the procedure, as the source declares them. */
	public ProcedureMetadata getProcedureColumns(String catalog, String schema, String procedure) throws InfoException {
		// An InfoException passes through unchanged; any other failure is wrapped under the ExecSP
		// tag with its message.
		try {
			return getProcedureMetadata(catalog, schema, procedure);
		} catch (InfoException e) {
			throw e;
		} catch (Exception e) {
			throw new InfoException("ExecSP", ExceptionUtil.getMessage(e), e);
		}
	}

	public ProcedureMetadata getProcedureMetadata(String catalog, String schema, String procedure) throws Exception {
		// The access's own provider wins; the context's data source is used only when the access
		// has none.
		DataSource source = access.getProvider() != null ? access.getProvider() : context.getDataSource();
		return new ProcedureMetadata(source.getProcedureParameters(catalog, schema, procedure));
	}

	/** The options statements are parsed with. */
	public Options getSqlDialect() {
		// Always the default options, whatever the connection or context holds.
		return SqlContext.getDefault();
	}

	public String getProperty(PropertyKey key, String def) {
		// A missing context or an unset property gives def; the property is looked up by the enum
		// constant's name.
		String v = context == null ? null : context.getProperty(key.name());
		return v == null ? def : v;
	}
}
