package SeldaLor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a client session has opened: the schema instances its queries read. Each session has one,
 * kept as long as the session is.
 */
public class SessionInfo {
	/**
	 * Weak keys: an entry goes once the Session is no longer referenced elsewhere. WeakHashMap is
	 * not synchronized, so every access locks.
	 */
	private static final Map<Session, SessionInfo> SESSIONS = new WeakHashMap<>();

	/**
	 * Copy-on-write, so queries that iterate the list see a snapshot while catalogs add or remove
	 * instances.
	 */
	public final List<SchemaInstance> instances = new CopyOnWriteArrayList<>();

	public static SessionInfo of(Session session) {
		synchronized (SESSIONS) {
			return SESSIONS.computeIfAbsent(session, s -> new SessionInfo());
		}
	}
}
