package SeldaLor;

/**
 * The kinds statements are classified into for logging and privilege checks.
 */
public enum StatementType {
	ALTER, CREATE_USER, CREATE_DATABASE, CREATE_TABLE, DROP, DELETE, GRANT, REVOKE, INSERT, SHOW_COLUMNS,
	SHOW_TABLES, SHOW_OTHERS, SELECT, SELECT_VARIABLE, SET, UPSERT, UPDATE, USE, EXEC, CALL, DESCRIBE,
	COM_FIELD_LIST, OTHERS;
}
