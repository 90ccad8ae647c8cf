package SeldaLor;

/**
 * A user the server knows: name, password and whether it may log in.
 */
public class UserAccount {
  private final String name;
  private final String password;
  private boolean enabled;

  public UserAccount(String name, String password) {
    this.name = name;
    this.password = password == null ? "" : password;
  }

  public String getName() {
    return name;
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
