package SeldaLor;

/**
 * The user a session logged in as, with the host it connected from.
 */
public class ClientUser {
  private final String name;
  private final String host;

  /**
   * Both values are kept as given; null is not checked.
   */
  public ClientUser(String name, String host) {
    this.name = name;
    this.host = host;
  }

  public String getName() {
    return name;
  }

  public String getHost() {
    return host;
  }
}
