package SeldaLor;

/**
 * The Oracle context: standard parsing, Oracle writing.
 */
public class SqlFormatter extends Options {
	@Override
	public String getDialectName() {
		// Only the dialect name differs from the base options.
		return DatabaseDialect.DIALECT_ORACLE;
	}
}
