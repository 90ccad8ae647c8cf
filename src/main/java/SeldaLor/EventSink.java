/*
 * Callbacks for an entry with its type, names and flags, for raw bytes, and for errors.
 */
package SeldaLor;

public interface EventSink
{
	public void onEntry(int type,
											String entity,
											int flags1,
											String namespace,
											String schema,
											String filter,
											int flags2);
	public void onData(byte[] b);
	public void onError(int code,String message);
}
