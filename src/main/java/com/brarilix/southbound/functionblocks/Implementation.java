package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import reactor.core.publisher.Mono;

/**
 * Reads or writes one property of a device over the protocols that getProtocols() names.
 */
public interface Implementation<T extends BaseDto> {

    String[] getProtocols();

    Mono<T> getData(AgentConfiguration agentConfiguration);

    Mono<Void> setData(AgentConfiguration agentConfiguration, T data);

    default Mono<Boolean> supportsFeature(AgentConfiguration agentConfiguration) {
        return Mono.just(true);
    }
}
