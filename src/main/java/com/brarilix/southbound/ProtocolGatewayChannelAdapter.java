/*
 * Adapts one device's fixed connection settings to the HttpChannel interface. Each post builds a
 * POST HttpRequest, sends it through ProtocolGatewayAdapter on the given scheduler and blocks
 * until the status and body return.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import hmi.network.base.HttpChannel;

import java.io.IOException;
import java.net.InetAddress;

import org.springframework.http.HttpMethod;

import reactor.core.Exceptions;
import reactor.core.scheduler.Scheduler;

/**
 * The MIB driver's way to one device: each post becomes an HttpRequest sent through the
 * ProtocolGatewayAdapter on the scheduler, and the caller blocks for the answer.
 */
public class ProtocolGatewayChannelAdapter implements HttpChannel {

  private final ProtocolGatewayAdapter pga;
  private final Scheduler scheduler;
  private final Boolean secure;
  private final InetAddress host;
  private final int port;
  private final String fingerprint;

  public ProtocolGatewayChannelAdapter(ProtocolGatewayAdapter pga, Scheduler scheduler, Boolean secure,
      InetAddress host, int port, String fingerprint) {
    this.pga = pga;
    this.scheduler = scheduler;
    this.secure = secure;
    this.host = host;
    this.port = port;
    this.fingerprint = fingerprint;
  }

  /**
   * Retries and insecureRequest are left unset, so each post is one attempt through the
   * certificate-checking client.
   */
  @Override
  public Response post(String path, String mediaType, String body, long timeout) throws IOException {
    HttpRequest request = new HttpRequest();
    request.setSecure(secure);
    request.setHost(host);
    request.setPort(port);
    request.setFingerprint(fingerprint);
    request.setMethod(HttpMethod.POST);
    request.setPath(path);
    request.setMediaType(mediaType);
    request.setBody(body);
    request.setTimeout(timeout);
    try {
      // subscribeOn runs the send on the scheduler while this thread blocks. Every status that
      // arrives, 4xx and 5xx included, comes back as a Response.
      HttpResponse response = pga.processMono(request, HttpResponse.class).subscribeOn(scheduler).block();
      return new Response(response.getStatus().value(), response.getBody());
    } catch (RuntimeException e) {
      // block() wraps checked errors, so unwrapping lets a timeout or connect failure leave as the
      // IOException that post declares. Anything else is rethrown as it came.
      if (Exceptions.unwrap(e) instanceof IOException ioException) {
        throw ioException;
      }
      throw e;
    }
  }
}
