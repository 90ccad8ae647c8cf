/*
 * Each field holds the same instance as the PrivilegeType constant of that name, so comparing with
 * == or equals matches either spelling.
 */
package SeldaLor;

/**
 * PrivilegeType under the name the privilege checker uses; its constants are the PrivilegeType
 * values.
 */
public interface Privilege {
	PrivilegeType Select_priv = PrivilegeType.Select_priv;
	PrivilegeType Insert_priv = PrivilegeType.Insert_priv;
	PrivilegeType Update_priv = PrivilegeType.Update_priv;
	PrivilegeType Delete_priv = PrivilegeType.Delete_priv;
	PrivilegeType Create_priv = PrivilegeType.Create_priv;
	PrivilegeType Drop_priv = PrivilegeType.Drop_priv;
	PrivilegeType Grant_priv = PrivilegeType.Grant_priv;
	PrivilegeType Alter_priv = PrivilegeType.Alter_priv;
	PrivilegeType Show_db_priv = PrivilegeType.Show_db_priv;
	PrivilegeType Show_view_priv = PrivilegeType.Show_view_priv;
	PrivilegeType Super_priv = PrivilegeType.Super_priv;
	PrivilegeType Create_user_priv = PrivilegeType.Create_user_priv;
	PrivilegeType Execute_priv = PrivilegeType.Execute_priv;
	PrivilegeType All_priv = PrivilegeType.All_priv;

	/**
	 * Every PrivilegeType meets this through Enum.name(), which returns the constant's declared
	 * name, such as "Select_priv" for Select_priv.
	 */
	String name();
}
