package SeldaLor;

/**
 * An entry kept in step between two stores: its key and its ids in the source and the target.
 */
public interface SyncEntry {
	/**
	 * The key identifies the entry in both stores; each id belongs to one store.
	 */
	Object getKey();

	String getSourceId();

	String getTargetId();
}
