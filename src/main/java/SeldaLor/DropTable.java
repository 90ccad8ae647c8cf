package SeldaLor;

/**
 * DROP TABLE or DROP VIEW: the server answers it with an empty result and drops nothing.
 */
public interface DropTable {
	/** The table or view named. */
	String getTableName();
}
