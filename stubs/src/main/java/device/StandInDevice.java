/*
 * Serves HTTP on the loopback address through the JDK HttpServer. deviceInfo.xml is fixed and
 * gives the system name as space-separated hex bytes. /mops_login answers 200 only for admin with
 * the current password and no pending change; it answers 401 "pwchange-request" when the password
 * matches but a change is pending. /mops_changePassword sets the new password and clears the
 * pending flag. /jsonrpc records each request body and answers with its id and result true.
 * Request bodies that start with "<" are parsed as XML, all others as JSON.
 */
package device;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for a device (none can be had here): its HTTP side on 127.0.0.1. It serves
 * deviceInfo.xml, the MOPS login and password change (XML or JSON bodies) and takes JSON-RPC calls
 * at /jsonrpc, which it logs. Its MIB is the H2 database that the stand-in MIBHTTPDriver opens.
 * It starts as user admin, password private, with no pending password change unless asked.
 * Run: StandInDevice PORT [pwchange]
 */
public class StandInDevice {

  public static final String USER = "admin";
  public static final String SYSTEM_NAME = "stand-in device";
  public static final String FIRMWARE_VERSION = "09.4.01";

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final XmlMapper XML = new XmlMapper();

  private final HttpServer server;
  private final List<String> calls = new CopyOnWriteArrayList<>();
  private volatile String password = "private";
  private volatile boolean passwordChangePending;

  private StandInDevice(int port, boolean passwordChangePending) throws IOException {
    this.passwordChangePending = passwordChangePending;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/deviceInfo.xml", exchange -> answer(exchange, 200, "<deviceInfo><software><version><description>"
        + FIRMWARE_VERSION + "</description></version></software><system><name>" + hex(SYSTEM_NAME)
        + "</name></system></deviceInfo>"));
    server.createContext("/mops_login", this::login);
    server.createContext("/mops_changePassword", this::changePassword);
    server.createContext("/jsonrpc", this::call);
    server.start();
  }

  /**
   * Starts a device on the port of 127.0.0.1; port 0 takes a free one.
   */
  public static StandInDevice start(int port, boolean passwordChangePending) throws IOException {
    return new StandInDevice(port, passwordChangePending);
  }

  public static void main(String[] args) throws IOException {
    StandInDevice device = start(Integer.parseInt(args[0]), args.length > 1 && "pwchange".equals(args[1]));
    System.out.println("stand-in device on 127.0.0.1:" + device.getPort() + ", user " + USER + ", password private");
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * The JSON-RPC requests that the device was sent, in order.
   */
  public List<String> getCalls() {
    return calls;
  }

  public void stop() {
    server.stop(0);
  }

  private void login(HttpExchange exchange) throws IOException {
    JsonNode request = read(exchange);
    boolean match = USER.equals(request.path("user").asText()) && password.equals(request.path("password").asText());
    if (match && !passwordChangePending) {
      answer(exchange, 200, "login-ok");
    } else {
      answer(exchange, 401, match ? "pwchange-request" : "login failed");
    }
  }

  private void changePassword(HttpExchange exchange) throws IOException {
    JsonNode request = read(exchange);
    if (USER.equals(request.path("user").asText()) && password.equals(request.path("oldPassword").asText())) {
      password = request.path("newPassword").asText();
      passwordChangePending = false;
      answer(exchange, 200, "pwchange-ok");
    } else {
      answer(exchange, 401, "password change refused");
    }
  }

  private void call(HttpExchange exchange) throws IOException {
    JsonNode request = read(exchange);
    calls.add(request.toString());
    ObjectNode result = JSON.createObjectNode().put("jsonrpc", "2.0");
    result.set("id", request.get("id"));
    result.put("result", true);
    answer(exchange, 200, result.toString());
  }

  private static JsonNode read(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    return body.trim().startsWith("<") ? XML.readTree(body) : JSON.readTree(body);
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String hex(String text) {
    return text.chars().mapToObj(c -> String.format("%02X", c)).collect(Collectors.joining(" "));
  }
}
