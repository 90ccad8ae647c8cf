/*
 * Decides whether a user may run a given kind of statement. Two static tables, filled once at
 * class load, map each statement type to a scope and to the privilege it needs. System-scope
 * commands are checked against the user's own account from the AccountStore. Table-scope commands
 * are passed to an external checker. An unknown user, or a missing external checker, yields a
 * denial rather than an exception.
 */
package SeldaLor;

import java.util.HashMap;

class PrivilegeChecker {
    /**
     * SYSTEM means the answer comes from the account's own privileges; TABLE means the external
     * checker decides.
     */
    enum Scope {
        SYSTEM,
        TABLE
    }
    private final AccountStore accountStore;
    private ExternalPrivilegeChecker externalChecker;
    /**
     * Both maps are static and shared by every instance, and only the static block writes to them.
     */
    private final static HashMap<StatementType, Scope> commandScopes = new HashMap<StatementType, PrivilegeChecker.Scope>();
    private final static HashMap<StatementType, Privilege> commandPrivileges = new HashMap<StatementType, Privilege>();

    static {
        commandScopes.put(StatementType.ALTER, Scope.SYSTEM);
        commandScopes.put(StatementType.COM_FIELD_LIST, Scope.TABLE);
        commandScopes.put(StatementType.CREATE_DATABASE, Scope.SYSTEM);
        commandScopes.put(StatementType.CREATE_USER, Scope.SYSTEM);
        commandScopes.put(StatementType.CREATE_TABLE, Scope.SYSTEM);
        commandScopes.put(StatementType.DROP, Scope.SYSTEM);
        commandScopes.put(StatementType.DELETE, Scope.TABLE);
        commandScopes.put(StatementType.GRANT, Scope.SYSTEM);
        commandScopes.put(StatementType.INSERT, Scope.TABLE);
        commandScopes.put(StatementType.REVOKE, Scope.SYSTEM);
        commandScopes.put(StatementType.SHOW_COLUMNS, Scope.TABLE);
        commandScopes.put(StatementType.SHOW_TABLES, Scope.TABLE);
        commandScopes.put(StatementType.SHOW_OTHERS, Scope.SYSTEM);
        commandScopes.put(StatementType.SELECT, Scope.TABLE);
        commandScopes.put(StatementType.SELECT_VARIABLE, Scope.SYSTEM);
        commandScopes.put(StatementType.SET, Scope.SYSTEM);
        commandScopes.put(StatementType.UPSERT, Scope.TABLE);
        commandScopes.put(StatementType.UPDATE, Scope.TABLE);
        commandScopes.put(StatementType.USE, Scope.SYSTEM);
        commandScopes.put(StatementType.EXEC, Scope.TABLE);
        commandScopes.put(StatementType.OTHERS, Scope.SYSTEM);
        commandScopes.put(StatementType.DESCRIBE, Scope.TABLE);

        commandPrivileges.put(StatementType.ALTER, Privilege.Alter_priv);
        commandPrivileges.put(StatementType.COM_FIELD_LIST, Privilege.Select_priv);
        commandPrivileges.put(StatementType.CREATE_DATABASE, Privilege.Create_priv);
        commandPrivileges.put(StatementType.CREATE_USER, Privilege.Create_user_priv);
        commandPrivileges.put(StatementType.CREATE_TABLE, Privilege.Create_priv);
        commandPrivileges.put(StatementType.DROP, Privilege.Drop_priv);
        commandPrivileges.put(StatementType.DELETE, Privilege.Delete_priv);
        commandPrivileges.put(StatementType.GRANT, Privilege.Grant_priv);
        commandPrivileges.put(StatementType.INSERT, Privilege.Insert_priv);
        // Revoking requires the same privilege as granting.
        commandPrivileges.put(StatementType.REVOKE, Privilege.Grant_priv);
        commandPrivileges.put(StatementType.SHOW_COLUMNS, Privilege.Select_priv);
        commandPrivileges.put(StatementType.SHOW_TABLES, Privilege.Select_priv);
        // SHOW_OTHERS, USE and OTHERS all need only Show_db_priv.
        commandPrivileges.put(StatementType.SHOW_OTHERS, Privilege.Show_db_priv);
        commandPrivileges.put(StatementType.SELECT, Privilege.Select_priv);
        commandPrivileges.put(StatementType.SELECT_VARIABLE, Privilege.Select_priv);
        // SET is system-scoped and needs Super_priv, so it is checked against the account alone.
        commandPrivileges.put(StatementType.SET, Privilege.Super_priv);
        commandPrivileges.put(StatementType.UPSERT, Privilege.Update_priv);
        commandPrivileges.put(StatementType.UPDATE, Privilege.Update_priv);
        commandPrivileges.put(StatementType.USE, Privilege.Show_db_priv);
        commandPrivileges.put(StatementType.EXEC, Privilege.Execute_priv);
        commandPrivileges.put(StatementType.OTHERS, Privilege.Show_db_priv);
        commandPrivileges.put(StatementType.DESCRIBE, Privilege.Select_priv);
    }

    /**
     * Private, so instances come only from create, which also attaches the external checker.
     */
    private PrivilegeChecker(final AccountStore accountStore) {
        this.accountStore = accountStore;
    }

    /**
     * Returns null for a type that has no registered privilege.
     */
    protected Privilege getPrivilege(final StatementType command) {
        return commandPrivileges.get(command);
    }

    private void setExternalChecker(final ExternalPrivilegeChecker externalChecker) {
        this.externalChecker = externalChecker;
    }

    /**
     * For CREATE_USER (SYSTEM), the account is looked up and asked for Create_user_priv. For
     * SELECT (TABLE), the external checker is asked about Select_priv for the user name, and no
     * account lookup takes place.
     */
    public boolean isAllowed(final String user, final StatementType command) throws Exception {
        if (scopeOf(command) == Scope.SYSTEM) {
            final Account account = this.accountStore.findAccount(user);

            // An unknown user is denied instead of raising an error.
            if (null == account)
                return false;

            return account.hasPrivilege(getPrivilege(command));
        }

        // Without an external checker, every table-scoped command is denied.
        if (null == this.externalChecker)
            return false;

        return this.externalChecker.isGranted(user, getPrivilege(command));
    }

    /**
     * A null externalChecker is accepted here; the checker then denies all table-scoped commands.
     */
    public static PrivilegeChecker create(final AccountStore accountstore, final ExternalPrivilegeChecker externalChecker) throws Exception {
        final PrivilegeChecker checker = new PrivilegeChecker(accountstore);
        checker.setExternalChecker(externalChecker);

        return checker;
    }

    // Commands without a registered scope are treated as system-wide.
    private static Scope scopeOf(final StatementType command) {
        if (commandScopes.containsKey(command))
            return commandScopes.get(command);

        return Scope.SYSTEM;
    }
}
