package hmi.network.mops;

import hmi.dom.base.XmlJavaDocHelper;

/**
 * Stand-in for the vendor's MIB driver library (not to be had here): gives the authenticator of
 * a body format.
 */
public class AuthenticatorFactory {

  public enum Format {
    XML, JSON
  }

  private AuthenticatorFactory() {
  }

  public static MopsAuthenticator getAuthenticator(Format format, XmlJavaDocHelper docHelper) {
    return new MopsAuthenticator(format);
  }
}
