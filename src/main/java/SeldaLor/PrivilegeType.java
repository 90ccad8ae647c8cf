package SeldaLor;

/**
 * The privilege columns of a MySQL user record.
 */
public enum PrivilegeType implements Privilege {
	/**
	 * Code that uses ordinal() depends on this order; add new constants last.
	 */
	Select_priv, Insert_priv, Update_priv, Delete_priv, Create_priv, Drop_priv, Grant_priv, Alter_priv, Show_db_priv,
	Show_view_priv, Super_priv, Create_user_priv, Execute_priv, All_priv;
}
