package hmi.network.base.utils;

/**
 * Stand-in for the vendor's MIB driver library (not to be had here): the credentials of a login.
 */
public class AuthenticationScheme {

  private final String username;
  private final byte[] password;

  public AuthenticationScheme(String username, byte[] password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public byte[] getPassword() {
    return password;
  }
}
