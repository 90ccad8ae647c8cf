/*
 * Oracle database dialect: a SqlFormatter with its own clone of the shared Oracle SQL builder.
 */
package SeldaLor;

/**
 * Dialect for Oracle.
 */
class OracleDialect extends DatabaseDialect {

	
	public OracleDialect() {
		super(new SqlFormatter());
		this.setBuilder(SqlBuilders.oracle.clone());
	}

	@Override
	public String getName() {
		return "Oracle";
	}

	@Override
	public DatabaseDialect clone() {
		return new OracleDialect();
	}

}
