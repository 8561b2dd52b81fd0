/*
 * Status and body text of a device's answer, built by ProtocolGatewayAdapter for every status
 * code.
 */
package com.brarilix.southbound.gateway.protocol.http;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpResponse {
    private HttpStatus status;
    private String body;
}
