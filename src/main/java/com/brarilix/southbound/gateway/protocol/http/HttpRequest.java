package com.brarilix.southbound.gateway.protocol.http;

import java.net.InetAddress;

import lombok.Data;

import org.springframework.http.HttpMethod;

/**
 * One HTTP request to a device, sent by ProtocolGatewayAdapter. The timeout is in milliseconds.
 */
@Data
public class HttpRequest {
    private Boolean secure;
    private InetAddress host;
    private int port;
    private String fingerprint;
    private HttpMethod method;
    private String path;
    private String mediaType;
    private String body;
    private int retries;
    private long timeout;
    private boolean insecureRequest;
    private boolean certificateRequest;
}
