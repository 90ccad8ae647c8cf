package SeldaLor;

/**
 * A source of change data capture: for a table it gives the range of pending transaction ids,
 * reads the changes past a checkpoint as a result, compares a saved checkpoint with what is
 * pending, and releases (consumes) what a checkpoint has covered.
 */
public interface CdcSource {
	/**
	 * The properties and checkpoint are untyped here.
	 */
	void init(Object properties, Object checkpoint) throws Exception;

	/** The first pending transaction id of the table. */
	String getBeginXid(String database, String schema, String table) throws Exception;

	/** The last pending transaction id of the table. */
	String getEndXid(String database, String schema, String table) throws Exception;

	/** The name of the transaction id column of the results of readChanges. */
	String getXidColumnName(String database, String schema, String table) throws Exception;

	/** The changes of the table the connection's statement reads, past the xid of the filter values. */
	Table readChanges(Connection cnx, FilterList xids) throws Exception;

	/** Consumes what the checkpoint covers and forgets the table's cached range. */
	void release(String database, String schema, String table, Object checkpoint) throws Exception;

	boolean isIncremental();

	boolean isRealtime();

	boolean isSnapshotSupported();

	/** A CheckpointResult: OK, BEHIND or EMPTY. */
	int compareCheckpoint(String database, String schema, String table, Object checkpoint) throws Exception;
}
