/*
 * connect matches the URL, then posts a MopsAuthenticator login to /mops_login: a 401 gives
 * SQLInvalidAuthorizationSpecException, any other non-200 gives SQLException, and a channel
 * timeout gives SQLTimeoutException. It then opens an in-memory H2 database named after the host
 * and port, where the port defaults to 443 or 80, and runs mib.sql only the first time that name
 * is seen. The returned connection proxies H2: prepared SQL has its E\x hex literals rewritten to
 * X'..', and a created statement's execute("call '...'") posts the quoted text to /jsonrpc and
 * returns false.
 */
package hmi.network.sql.impl;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.HttpChannel;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mops.AuthenticatorFactory;
import hmi.network.mops.MopsAuthenticator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's MIB driver (not to be had here). It logs in at the device's
 * /mops_login through the "pg-channel" and then opens the device's MIB, which this stand-in keeps
 * as an in-memory H2 database per device host and port, seeded once from mib.sql. A
 * "call '&lt;json-rpc request&gt;'" statement is posted to the device's /jsonrpc instead.
 */
public class MIBHTTPDriver {

  public static final String JSON_RPC_PATH = "/jsonrpc";

  private static final Pattern URL = Pattern.compile(
      "jdbc:(?:(?:mops|json-rpc):)?(https?)://(\\[[^]]+]|[^:/?]+)(?::(\\d+))?(\\?.*)?");
  private static final Pattern HEX_LITERAL = Pattern.compile("E\\\\x([0-9A-Fa-f]+)");
  private static final Pattern CALL = Pattern.compile("(?is)\\s*call\\s+'(.*)'\\s*");
  private static final Set<String> SEEDED = new HashSet<>();

  public static Connection connect(String url, Map<String, Object> props) throws SQLException {
    Matcher matcher = URL.matcher(url);
    if (!matcher.matches()) {
      throw new SQLException("not a MIB URL: " + url);
    }
    boolean json = url.contains("authFormat=json");
    HttpChannel channel = (HttpChannel) props.get("pg-channel");
    long timeout = ((Number) props.get("loginTimeout")).longValue();
    AuthenticationScheme auth = (AuthenticationScheme) props.get("authentication");
    MopsAuthenticator authenticator = AuthenticatorFactory.getAuthenticator(
        json ? AuthenticatorFactory.Format.JSON : AuthenticatorFactory.Format.XML, (XmlJavaDocHelper) props.get("docHelper"));
    String login = authenticator.buildLogin(auth.getUsername(),
        new String(auth.getPassword(), StandardCharsets.UTF_8), "mib-driver", null);
    HttpChannel.Response response = post(channel, "/mops_login", json ? "application/json" : "application/xml", login, timeout);
    if (response.status() == 401) {
      throw new SQLInvalidAuthorizationSpecException("login refused: " + response.body());
    }
    if (response.status() != 200) {
      throw new SQLException("login failed: HTTP " + response.status());
    }

    String port = matcher.group(3) != null ? matcher.group(3) : "https".equals(matcher.group(1)) ? "443" : "80";
    String name = (matcher.group(2) + "_" + port).replaceAll("[^A-Za-z0-9]", "_");
    Connection mib = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    synchronized (SEEDED) {
      if (!SEEDED.contains(name)) {
        try (Statement statement = mib.createStatement()) {
          statement.execute("RUNSCRIPT FROM 'classpath:mib.sql'");
        }
        SEEDED.add(name);
      }
    }
    return (Connection) proxy(Connection.class, mib, (method, args) -> switch (method.getName()) {
      case "prepareStatement" -> mib.prepareStatement(toH2((String) args[0]),
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      case "createStatement" -> callingStatement(mib.createStatement(
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY), channel, timeout);
      default -> method.invoke(mib, args);
    });
  }

  private static String toH2(String sql) {
    return HEX_LITERAL.matcher(sql).replaceAll("X'$1'");
  }

  /**
   * A statement whose execute posts a call to the device and gives false; the rest goes to H2.
   */
  private static Statement callingStatement(Statement statement, HttpChannel channel, long timeout) {
    return (Statement) proxy(Statement.class, statement, (method, args) -> {
      Matcher call = "execute".equals(method.getName()) && args != null && args.length == 1 ? CALL.matcher((String) args[0]) : null;
      if (call == null || !call.matches()) {
        return method.invoke(statement, args);
      }
      HttpChannel.Response response = post(channel, JSON_RPC_PATH, "application/json", call.group(1), timeout);
      if (response.status() != 200) {
        throw new SQLException("call failed: HTTP " + response.status());
      }
      return false;
    });
  }

  private static HttpChannel.Response post(HttpChannel channel, String path, String mediaType, String body, long timeout)
      throws SQLException {
    try {
      return channel.post(path, mediaType, body, timeout);
    } catch (HttpTimeoutException e) {
      throw new SQLTimeoutException(e);
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  private interface Handler {
    Object handle(Method method, Object[] args) throws Exception;
  }

  private static Object proxy(Class<?> type, Object target, Handler handler) {
    return Proxy.newProxyInstance(MIBHTTPDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      try {
        return handler.handle(method, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }
}
