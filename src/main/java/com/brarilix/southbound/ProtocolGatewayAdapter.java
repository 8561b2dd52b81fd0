/*
 * Turns a device HttpRequest into a JDK HTTP request, sends it asynchronously and emits the status
 * and body as an HttpResponse. Two clients are built once: a default one, and one whose TLS
 * context accepts any server certificate. Each request's insecureRequest flag chooses between
 * them. Any status that arrives becomes a response, while connect errors and timeouts end the Mono
 * with an error.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import java.net.Inet6Address;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Sends HttpRequests to devices. Every answer, 4xx and 5xx included, becomes an HttpResponse;
 * only transport failures and timeouts are errors.
 */
@Component
public class ProtocolGatewayAdapter {

  private final HttpClient client = HttpClient.newHttpClient();
  private final HttpClient insecureClient;

  public ProtocolGatewayAdapter() throws GeneralSecurityException {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, new TrustManager[] {new TrustAllManager()}, null);
    insecureClient = HttpClient.newBuilder().sslContext(sslContext).build();
  }

  public <T> Mono<T> processMono(HttpRequest request, Class<T> type) {
    HttpClient httpClient = request.isInsecureRequest() ? insecureClient : client;
    // Mono.defer calls sendAsync afresh on each subscription, so each retry sends a new request
    // instead of replaying one finished future. retry(n) allows n further attempts after the
    // first, and the default of 0 sends once. A status code that HttpStatus does not know makes
    // valueOf throw, which counts as a failure like any other.
    return Mono.defer(() -> Mono.fromFuture(httpClient.sendAsync(toJdkRequest(request), BodyHandlers.ofString())))
        .map(response -> type.cast(new HttpResponse(HttpStatus.valueOf(response.statusCode()), response.body())))
        .retry(request.getRetries());
  }

  private static java.net.http.HttpRequest toJdkRequest(HttpRequest request) {
    String host = request.getHost() instanceof Inet6Address
        ? "[" + request.getHost().getHostAddress() + "]" : request.getHost().getHostAddress();
    String path = request.getPath().startsWith("/") ? request.getPath() : "/" + request.getPath();
    // A null secure flag counts as plain http, and port 0 leaves the scheme's default port.
    java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(
            (Boolean.TRUE.equals(request.getSecure()) ? "https" : "http") + "://" + host
                + (request.getPort() == 0 ? "" : ":" + request.getPort()) + path))
        .method(request.getMethod().name(), request.getBody() == null
            ? BodyPublishers.noBody() : BodyPublishers.ofString(request.getBody()));
    if (request.getMediaType() != null) {
      builder.header("Content-Type", request.getMediaType());
    }
    // A timeout of 0 or less sets none on the request; otherwise it is read as milliseconds.
    if (request.getTimeout() > 0) {
      builder.timeout(Duration.ofMillis(request.getTimeout()));
    }
    return builder.build();
  }

  /**
   * Accepts every certificate and host name, for requests that ask not to check them.
   */
  private static class TrustAllManager extends X509ExtendedTrustManager {
    /**
     * A trust manager accepts by returning normally, and each check here has an empty body.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
