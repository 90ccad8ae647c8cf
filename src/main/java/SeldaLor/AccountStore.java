package SeldaLor;

/**
 * Finds user accounts by name.
 */
public interface AccountStore {
	/** The account of the user, or null. */
	Account findAccount(String user) throws Exception;
}
