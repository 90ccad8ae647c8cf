package SeldaLor;

/**
 * The shared writer of each dialect style; dialects clone them.
 */
public final class SqlBuilders {
	/**
	 * Each writer is bound only to a style name, not to a dialect object, and its clones keep that
	 * style.
	 */
	public static final SqlWriter sqlite = new SqlWriter(DatabaseDialect.DIALECT_SQLITE);
	public static final SqlWriter mysql = new SqlWriter(DatabaseDialect.DIALECT_MYSQL);
	public static final SqlWriter oracle = new SqlWriter(DatabaseDialect.DIALECT_ORACLE);

	private SqlBuilders() {
	}
}
