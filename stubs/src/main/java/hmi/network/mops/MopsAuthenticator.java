package hmi.network.mops;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's MIB driver library (not to be had here): builds the bodies of the
 * login and password-change requests, as XML (root element login or changePassword) or as a flat
 * JSON object.
 */
public class MopsAuthenticator {

  private final AuthenticatorFactory.Format format;

  MopsAuthenticator(AuthenticatorFactory.Format format) {
    this.format = format;
  }

  public String buildLogin(String username, String password, String client, String token) {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("user", username);
    fields.put("password", password);
    fields.put("client", client);
    return write("login", fields);
  }

  public String buildPasswordChange(String username, String oldPassword, String newPassword) {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("user", username);
    fields.put("oldPassword", oldPassword);
    fields.put("newPassword", newPassword);
    return write("changePassword", fields);
  }

  private String write(String root, Map<String, String> fields) {
    ObjectWriter writer = format == AuthenticatorFactory.Format.XML
        ? new XmlMapper().writer().withRootName(root) : new ObjectMapper().writer();
    try {
      return writer.writeValueAsString(fields);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
