package SeldaLor;

import java.util.HashMap;

/**
 * Maps each command to a scope and a required privilege. SYSTEM-scope commands are checked against
 * the account store, TABLE-scope commands against the external checker.
 */
class PrivilegeChecker {
    enum Scope {
        SYSTEM,
        TABLE
    }
    private final AccountStore accountStore;
    private ExternalPrivilegeChecker externalChecker;
    private final static HashMap<Command, Scope> commandScopes = new HashMap<Command, PrivilegeChecker.Scope>();
    private final static HashMap<Command, Privilege> commandPrivileges = new HashMap<Command, Privilege>();

    static {
        commandScopes.put(Command.ALTER, Scope.SYSTEM);
        commandScopes.put(Command.COM_FIELD_LIST, Scope.TABLE);
        commandScopes.put(Command.CREATE_DATABASE, Scope.SYSTEM);
        commandScopes.put(Command.CREATE_USER, Scope.SYSTEM);
        commandScopes.put(Command.CREATE_TABLE, Scope.SYSTEM);
        commandScopes.put(Command.DROP, Scope.SYSTEM);
        commandScopes.put(Command.DELETE, Scope.TABLE);
        commandScopes.put(Command.GRANT, Scope.SYSTEM);
        commandScopes.put(Command.INSERT, Scope.TABLE);
        commandScopes.put(Command.REVOKE, Scope.SYSTEM);
        commandScopes.put(Command.SHOW_COLUMNS, Scope.TABLE);
        commandScopes.put(Command.SHOW_TABLES, Scope.TABLE);
        commandScopes.put(Command.SHOW_OTHERS, Scope.SYSTEM);
        commandScopes.put(Command.SELECT, Scope.TABLE);
        commandScopes.put(Command.SELECT_VARIABLE, Scope.SYSTEM);
        commandScopes.put(Command.SET, Scope.SYSTEM);
        commandScopes.put(Command.UPSERT, Scope.TABLE);
        commandScopes.put(Command.UPDATE, Scope.TABLE);
        commandScopes.put(Command.USE, Scope.SYSTEM);
        commandScopes.put(Command.EXEC, Scope.TABLE);
        commandScopes.put(Command.OTHERS, Scope.SYSTEM);
        commandScopes.put(Command.DESCRIBE, Scope.TABLE);

        commandPrivileges.put(Command.ALTER, Privilege.Alter_priv);
        commandPrivileges.put(Command.COM_FIELD_LIST, Privilege.Select_priv);
        commandPrivileges.put(Command.CREATE_DATABASE, Privilege.Create_priv);
        commandPrivileges.put(Command.CREATE_USER, Privilege.Create_user_priv);
        commandPrivileges.put(Command.CREATE_TABLE, Privilege.Create_priv);
        commandPrivileges.put(Command.DROP, Privilege.Drop_priv);
        commandPrivileges.put(Command.DELETE, Privilege.Delete_priv);
        commandPrivileges.put(Command.GRANT, Privilege.Grant_priv);
        commandPrivileges.put(Command.INSERT, Privilege.Insert_priv);
        // REVOKE requires the same privilege as GRANT.
        commandPrivileges.put(Command.REVOKE, Privilege.Grant_priv);
        commandPrivileges.put(Command.SHOW_COLUMNS, Privilege.Select_priv);
        commandPrivileges.put(Command.SHOW_TABLES, Privilege.Select_priv);
        commandPrivileges.put(Command.SHOW_OTHERS, Privilege.Show_db_priv);
        commandPrivileges.put(Command.SELECT, Privilege.Select_priv);
        commandPrivileges.put(Command.SELECT_VARIABLE, Privilege.Select_priv);
        commandPrivileges.put(Command.SET, Privilege.Super_priv);
        commandPrivileges.put(Command.UPSERT, Privilege.Update_priv);
        commandPrivileges.put(Command.UPDATE, Privilege.Update_priv);
        commandPrivileges.put(Command.USE, Privilege.Show_db_priv);
        commandPrivileges.put(Command.EXEC, Privilege.Execute_priv);
        commandPrivileges.put(Command.OTHERS, Privilege.Show_db_priv);
        commandPrivileges.put(Command.DESCRIBE, Privilege.Select_priv);
    }

    private PrivilegeChecker(final AccountStore accountStore) {
        this.accountStore = accountStore;
    }

    /**
     * Returns null for commands that have no registered privilege.
     */
    protected Privilege getPrivilege(final Command command) {
        return commandPrivileges.get(command);
    }

    private void setExternalChecker(final ExternalPrivilegeChecker externalChecker) {
        this.externalChecker = externalChecker;
    }

    /**
     * Returns false when a SYSTEM-scope user has no account, or when a TABLE-scope command has no
     * external checker. It never falls back from one source to the other. For example, SELECT is
     * checked only by the external checker, and SET only by the account.
     */
    public boolean isAllowed(final String user, final Command command) throws Exception {
        if (scopeOf(command) == Scope.SYSTEM) {
            final Account account = this.accountStore.findAccount(user);

            if (null == account)
                return false;

            return account.hasPrivilege(getPrivilege(command));
        }

        if (null == this.externalChecker)
            return false;

        return this.externalChecker.isGranted(user, getPrivilege(command));
    }

    /**
     * The constructor is private, so this is the only way to get an instance. The external checker
     * may be null, which denies every TABLE-scope command.
     */
    public static PrivilegeChecker create(final AccountStore accountstore, final ExternalPrivilegeChecker externalChecker) throws Exception {
        final PrivilegeChecker checker = new PrivilegeChecker(accountstore);
        checker.setExternalChecker(externalChecker);

        return checker;
    }

    // Commands without a registered scope are treated as system-wide.
    private static Scope scopeOf(final Command command) {
        // Every stored value is non-null, so the containsKey check does not hide a null entry.
        if (commandScopes.containsKey(command))
            return commandScopes.get(command);

        return Scope.SYSTEM;
    }
}
