package SeldaLor;

/**
 * A user the server knows: name, password and whether it may log in. A user holds every
 * server-wide privilege; which databases it may use is up to the grants (see Database).
 */
public class UserAccount extends Account {
  private final String password;
  /**
   * A new account starts disabled until setEnabled(true) is called.
   */
  private boolean enabled;

  public UserAccount(String name, String password) {
    super(name, new PrivilegeSet("", name));
    // Every user gets All_priv here. Limits on databases come only from the grants.
    getPrivileges().setPrivilege(PrivilegeType.All_priv);
    // A null password is kept as empty text.
    this.password = password == null ? "" : password;
  }

  String getPassword() {
    return password;
  }

  public boolean isEnabled() {
    return enabled;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
