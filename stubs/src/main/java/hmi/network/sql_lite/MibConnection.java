package hmi.network.sql_lite;

/**
 * Stand-in for the vendor's MIB driver library (not to be had here): only its connection factory
 * is named, built and passed on.
 */
public class MibConnection {

  public static class JavaNativeFactory {
  }
}
