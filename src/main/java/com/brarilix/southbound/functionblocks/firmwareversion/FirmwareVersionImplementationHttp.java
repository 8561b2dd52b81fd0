/*
 * Reads a device's firmware version over HTTP or HTTPS by fetching deviceInfo.xml through the
 * ProtocolGatewayAdapter. It then extracts the software version from the XML body with
 * XmlPropertiesExtractor. The request is built from the agent's HTTP configuration and tuned for a
 * single quick attempt. Writing the version is refused with a NOT_IMPLEMENTED error.
 */
package com.brarilix.southbound.functionblocks.firmwareversion;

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
public class FirmwareVersionImplementationHttp implements FirmwareVersionImplementation, HttpImplementation {

    private final ProtocolGatewayAdapter pga;
    private final XmlPropertiesExtractor propertiesExtractor;

    public FirmwareVersionImplementationHttp(@Autowired ProtocolGatewayAdapter pga,
                                             @Autowired XmlPropertiesExtractor propertiesExtractor) {
        this.pga = pga;
        this.propertiesExtractor = propertiesExtractor;
    }

    @Override
    public String[] getProtocols() {
        return new String[]{"https", "http"};
    }

    @Override
    public Mono<FirmwareVersionDto> getData(AgentConfiguration agentConfiguration) {
        // The cast runs synchronously, so an agent configuration of another subtype throws
        // ClassCastException here rather than producing an error Mono.
        AgentConfigurationHttp agentConfigHttp = (AgentConfigurationHttp) agentConfiguration;

        HttpRequest httpRequest = buildHttpRequest(agentConfigHttp);

        // With no retries and a 7000 ms timeout, a device that does not answer fails after one
        // attempt of at most seven seconds.
        httpRequest.setRetries(0);
        httpRequest.setInsecureRequest(true);
        httpRequest.setMethod(HttpMethod.GET);
        httpRequest.setCertificateRequest(false);
        httpRequest.setTimeout(7000L);

        httpRequest.setPath("deviceInfo.xml");

        return pga.processMono(httpRequest, HttpResponse.class)
                .flatMap(httpResponse -> {
                    try {
                        // Extraction runs inside flatMap, so a JsonProcessingException becomes a
                        // DEVICE_ERROR SouthboundException on the stream instead of being thrown.
                        return Mono.just(new FirmwareVersionDto(propertiesExtractor
                                .getSoftwareVersion(httpResponse.getBody())));
                    } catch (JsonProcessingException e) {
                        return Mono.error(new SouthboundException("response deserialization failed for firmware version",
                                e, ErrorKey.DEVICE_ERROR));
                    }
                })
                .onErrorMap(e -> !(e instanceof SouthboundException), e -> new SouthboundException(e.getMessage(), e, ErrorKey.SQL))
                .subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, FirmwareVersionDto data) {
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }
}
