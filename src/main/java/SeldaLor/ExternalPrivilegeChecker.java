package SeldaLor;

/**
 * Decides table-level privileges outside the account store (a database does).
 */
public interface ExternalPrivilegeChecker {
	boolean isGranted(String user, Privilege privilege) throws Exception;
}
