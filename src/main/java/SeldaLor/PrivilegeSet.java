/*
 * A privilege holder backed by a table that maps privilege types to YES or NO. Masks use 1 insert,
 * 2 update, 4 delete, 8 select, 16 show, 32 create, 64 drop and 128 grant. setPrivilegeMask grants
 * every set bit, and checkPrivilegeMask tests a single bit. clone copies the table into a new set
 * wrapped together with the user name.
 */
package SeldaLor;

final class PrivilegeSet
  extends PrivilegeHolder
{
  private final PrivilegeTable permissions;
  public static final int CREATE_BIT = 32;
  public static final int DROP_BIT = 64;
  public static final int GRANT_BIT = 128;
  
  public PrivilegeSet(String synonyms, String user)
  {
    // A null synonyms or user becomes empty text for the base, but the table receives the synonyms
    // argument exactly as given.
    super(PlatformUtil.ifNull(synonyms, ""), PlatformUtil.ifNull(user, ""));
    this.permissions = new PrivilegeTable(synonyms);
  }
  
  /**
   * Used by clone. The base gets null names because the wrapping holder carries the user name.
   */
  private PrivilegeSet(PrivilegeTable permissions)
  {
    super(null, null);
    this.permissions = permissions;
  }
  
  @Override
  public PrivilegeHolder clone()
  {
    return new DelegatingPrivilegeHolder(getUserName(), new PrivilegeSet((PrivilegeTable)this.permissions.clone()));
  }
  
  /**
   * Only grants and never revokes. Bit 32 and bit 16 each grant two types. For example, 0x28 (32 +
   * 8) grants Create, Create_user and Select.
   */
  @Override
  public void setPrivilegeMask(int permissions)
  {
    if ((permissions & 0x20) > 0)
    {
      this.permissions.put(PrivilegeType.Create_priv, YesNo.YES);
      this.permissions.put(PrivilegeType.Create_user_priv, YesNo.YES);
    }
    if ((permissions & 0x40) > 0) {
      this.permissions.put(PrivilegeType.Drop_priv, YesNo.YES);
    }
    if ((permissions & 0x80) > 0) {
      this.permissions.put(PrivilegeType.Grant_priv, YesNo.YES);
    }
    if ((permissions & 0x1) > 0) {
      this.permissions.put(PrivilegeType.Insert_priv, YesNo.YES);
    }
    if ((permissions & 0x2) > 0) {
      this.permissions.put(PrivilegeType.Update_priv, YesNo.YES);
    }
    if ((permissions & 0x4) > 0) {
      this.permissions.put(PrivilegeType.Delete_priv, YesNo.YES);
    }
    if ((permissions & 0x8) > 0) {
      this.permissions.put(PrivilegeType.Select_priv, YesNo.YES);
    }
    if ((permissions & 0x10) > 0)
    {
      this.permissions.put(PrivilegeType.Show_db_priv, YesNo.YES);
      this.permissions.put(PrivilegeType.Show_view_priv, YesNo.YES);
    }
  }
  
  @Override
  public void setPrivilege(PrivilegeType privilege)
  {
    this.permissions.put(privilege, YesNo.YES);
  }
  
  /**
   * Only a single-bit mask is tested, so a combined mask such as 3 matches no branch and returns
   * false. Only YES counts. All_priv is not consulted here.
   */
  @Override
  public boolean checkPrivilegeMask(int permissions)
    throws Exception
  {
    YesNo perm = YesNo.NO;
    
    if (1 == permissions) {
      perm = this.permissions.get(PrivilegeType.Insert_priv);
    } else if (2 == permissions) {
      perm = this.permissions.get(PrivilegeType.Update_priv);
    } else if (4 == permissions) {
      perm = this.permissions.get(PrivilegeType.Delete_priv);
    } else if (8 == permissions) {
      perm = this.permissions.get(PrivilegeType.Select_priv);
    } else if (16 == permissions) {
      perm = this.permissions.get(PrivilegeType.Show_db_priv);
    } else if (32 == permissions) {
      perm = this.permissions.get(PrivilegeType.Create_priv);
    } else if (64 == permissions) {
      perm = this.permissions.get(PrivilegeType.Drop_priv);
    } else if (128 == permissions) {
      perm = this.permissions.get(PrivilegeType.Grant_priv);
    }
    
    return YesNo.YES == perm;
  }
  
  /**
   * A YES for All_priv grants every privilege before the specific one is looked up.
   */
  @Override
  public boolean checkPrivilege(PrivilegeType privilege)
    throws Exception
  {
    YesNo perm = this.permissions.get(PrivilegeType.All_priv);
    if (YesNo.YES == perm) {
      return true;
    }
    perm = this.permissions.get(privilege);
    return YesNo.YES == perm;
  }
}
