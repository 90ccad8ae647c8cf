package SeldaLor;

/**
 * The range of pending changes of a table in a change source: the first and the last
 * transaction id.
 */
public class CdcInfo {
	public String schema;
	public String table;
	/**
	 * Both ends are transaction ids kept as text.
	 */
	public String beginXid;
	public String endXid;
}
