package com.brarilix.southbound.functionblocks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Keeps in memory, per device id and function name, the protocol whose implementation supports
 * the function.
 */
@Component
public class FunctionBlockImplementationSupportRepository {

    private final Map<UUID, Map<String, String>> map = new ConcurrentHashMap<>();

    public void save(UUID deviceId, String functionName, String protocol) {
        map.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<>()).put(functionName, protocol);
    }

    /**
     * The remembered protocol, or null.
     */
    public String findProtocol(UUID deviceId, String functionName) {
        return map.getOrDefault(deviceId, Map.of()).get(functionName);
    }
}
