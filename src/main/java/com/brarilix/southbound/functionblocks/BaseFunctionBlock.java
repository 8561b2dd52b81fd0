/*
 * Routes getData and setData for a device to the first pair of agent configuration and
 * implementation that fits. The implementation must list the configuration's protocol. Unless that
 * protocol is already remembered for the device and function, its supportsFeature must also answer
 * yes. The chosen protocol is saved in the support repository so later calls skip the probe, and
 * with no fit the Mono fails with NOT_SUPPORTED.
 */
package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

/**
 * Runs a function for a device through the first of its agent configurations that an
 * implementation serves and supports. The protocol found is remembered, so supportsFeature is
 * probed once per device and function.
 */
public abstract class BaseFunctionBlock<T extends BaseDto> implements FunctionBlock<T> {

    private final List<Implementation<T>> implementations;
    private final FunctionBlockImplementationSupportRepository implementationSupportRepository;
    private final AgentConfigurationRepository repo;

    protected BaseFunctionBlock(List<Implementation<T>> implementations,
                                FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                AgentConfigurationRepository repo) {
        this.implementations = implementations;
        this.implementationSupportRepository = implementationSupportRepository;
        this.repo = repo;
    }

    @Override
    public Mono<T> getData(UUID deviceId) {
        return findImplementation(deviceId).flatMap(found -> found.getT1().getData(found.getT2()));
    }

    @Override
    public Mono<Void> setData(UUID deviceId, T data) {
        return findImplementation(deviceId).flatMap(found -> found.getT1().setData(found.getT2(), data));
    }

    /**
     * Both repositories are read when getData or setData is called, not on subscription. Example:
     * configurations httpmops and httpjson-rpc, nothing remembered. httpmops is probed and says
     * no, httpjson-rpc says yes and is saved, and the next call keeps only httpjson-rpc and probes
     * nothing.
     */
    private Mono<Tuple2<Implementation<T>, AgentConfiguration>> findImplementation(UUID deviceId) {
        List<AgentConfiguration> agentConfigurations = repo.findAllAgentConfigurationByDeviceId(deviceId);
        String knownProtocol = implementationSupportRepository.findProtocol(deviceId, getFunctionName());
        // If the remembered protocol matches none of the current configurations, known is false
        // and every configuration is probed again.
        boolean known = agentConfigurations.stream().anyMatch(config -> config.getProtocol().equals(knownProtocol));

        // concatMap works through configurations and implementations in order, and next() cancels
        // after the first match, so later implementations are never probed.
        return Flux.fromIterable(agentConfigurations)
                .filter(config -> !known || config.getProtocol().equals(knownProtocol))
                .concatMap(config -> Flux.fromIterable(implementations)
                        .filter(implementation -> Arrays.asList(implementation.getProtocols()).contains(config.getProtocol()))
                        .concatMap(implementation -> (known ? Mono.just(true) : implementation.supportsFeature(config))
                                .filter(Boolean::booleanValue)
                                .map(supported -> Tuples.of(implementation, config))))
                .next()
                .doOnNext(found -> implementationSupportRepository.save(deviceId, getFunctionName(), found.getT2().getProtocol()))
                .switchIfEmpty(Mono.error(() -> new SouthboundException(
                        "no implementation of " + getFunctionName() + " for device " + deviceId, ErrorKey.NOT_SUPPORTED)));
    }
}
