/*
 * Fetches a device's system name over HTTP. It sends a GET for deviceInfo.xml through the protocol
 * gateway adapter and extracts the name from the XML body. The request starts from
 * buildHttpRequest and is then overridden with fixed settings: no retries, no client certificate,
 * insecure mode and a timeout of 7000. Extraction failures map to DEVICE_ERROR, while any other
 * error that is not already a SouthboundException is rewrapped with the SQL key. Setting the name
 * is not supported.
 */
package com.brarilix.southbound.functionblocks.systemname;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.ProtocolGatewayAdapter;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.HttpImplementation;
import com.brarilix.southbound.functionblocks.XmlPropertiesExtractor;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Component
public class SystemNameImplementationHttp implements SystemNameImplementation, HttpImplementation {

    private final ProtocolGatewayAdapter pga;

    private final XmlPropertiesExtractor propertiesExtractor;

    public SystemNameImplementationHttp(@Autowired ProtocolGatewayAdapter pga,
                                        @Autowired XmlPropertiesExtractor propertiesExtractor) {
        this.pga = pga;
        this.propertiesExtractor = propertiesExtractor;
    }

    @Override
    public String[] getProtocols() {
        return new String[] { "https", "http" };
    }

    @Override
    public Mono<SystemNameDto> getData(AgentConfiguration agentConfiguration) {
        // The cast expects an HTTP configuration; any other subtype throws ClassCastException
        // directly from getData, before any Mono exists.
        final AgentConfigurationHttp agentConfigHttp = (AgentConfigurationHttp) agentConfiguration;
        final HttpRequest httpRequest = buildHttpRequest(agentConfigHttp);
        // These setters run after buildHttpRequest, so they replace whatever values it chose for
        // these fields.
        httpRequest.setRetries(0);
        httpRequest.setMethod(HttpMethod.GET);
        httpRequest.setCertificateRequest(false);
        httpRequest.setInsecureRequest(true);
        httpRequest.setTimeout(7000L);

        httpRequest.setPath("deviceInfo.xml");

        // onErrorMap below leaves existing SouthboundExceptions, including the DEVICE_ERROR one,
        // untouched. It wraps gateway and other failures, keeping their message and cause.
        return pga.processMono(httpRequest, HttpResponse.class)
                .flatMap(httpResponse -> {
                    try {
                        // getSystemName may throw JsonProcessingException while parsing the body;
                        // it is turned into an error signal so the Mono fails instead of throwing.
                        return Mono.just(new SystemNameDto(propertiesExtractor.getSystemName(httpResponse.getBody())));
                    } catch (JsonProcessingException e) {
                        return Mono.error(new SouthboundException("response deserialization failed for system name",
                                e, ErrorKey.DEVICE_ERROR));
                    }
                })
                .onErrorMap(e -> !(e instanceof SouthboundException), e -> new SouthboundException(e.getMessage(), e, ErrorKey.SQL))
                .subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, SystemNameDto data) {
        // Fails on subscription with NOT_IMPLEMENTED; data is ignored.
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }
}
