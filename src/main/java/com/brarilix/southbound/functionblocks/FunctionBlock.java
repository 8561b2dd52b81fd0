/*
 * Reads and writes one function's data for a device, found by its id.
 */
package com.brarilix.southbound.functionblocks;

import java.util.UUID;

import reactor.core.publisher.Mono;

public interface FunctionBlock<T extends BaseDto> {

    String getFunctionName();

    Mono<T> getData(UUID deviceId);

    Mono<Void> setData(UUID deviceId, T data);
}
