package SeldaLor;

/** What a system table asks of the session it reads for: the columns of a table. */
public interface QueryConfig {
	/**
	 * Called with the catalog, schema and table names of the table whose columns are wanted.
	 */
	Column[] getColumns(String catalog, String schema, String table) throws Exception;
}
