package SeldaLor;

/**
 * The logged-in user and current database of a session.
 */
public class SessionState {
  /**
   * Volatile, so a change is seen by other threads without locking.
   */
  public volatile ClientUser user;
  public volatile Database currentDatabase;
}
