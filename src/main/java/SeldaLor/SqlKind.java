/*
 * Classifies a parsed statement element into a coarse statement kind by testing its class against
 * each statement type in turn. DDL and TRANSACTION each gather several statement classes, and
 * anything unmatched, null included, is OTHER.
 */
package SeldaLor;

/**
 * The kinds of statements the engine tells apart.
 */
public enum SqlKind {
	SELECT, INSERT, UPDATE, DELETE, UPSERT, MERGE, EXECUTE, DDL, TRANSACTION, OTHER;

	/** The kind of a parsed statement; OTHER for none. */
	public static SqlKind of(BaseElement e) {
		// The checks run top to bottom and the first match wins, so an element of two listed types
		// gets the earlier kind.
		if (e instanceof QueryStatement) {
			return SELECT;
		}
		if (e instanceof InsertStatement) {
			return INSERT;
		}
		if (e instanceof UpsertStatement) {
			return UPSERT;
		}
		if (e instanceof UpdateStatement) {
			return UPDATE;
		}
		if (e instanceof DeleteStatement) {
			return DELETE;
		}
		if (e instanceof MergeStatement) {
			return MERGE;
		}
		if (e instanceof ProcedureCall) {
			return EXECUTE;
		}
		if (e instanceof CreateTableStatement || e instanceof DropTableStatement || e instanceof AlterTableStatement
				|| e instanceof CreateIndexStatement || e instanceof DropIndexStatement || e instanceof TruncateStatement) {
			return DDL;
		}
		if (e instanceof StartTransaction || e instanceof CommitStatement || e instanceof RollbackStatement) {
			return TRANSACTION;
		}
		return OTHER;
	}
}
