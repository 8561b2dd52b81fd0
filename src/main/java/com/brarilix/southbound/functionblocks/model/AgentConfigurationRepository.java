/*
 * Holds agent configurations in memory, grouped by device ID, and changes them in place. save adds
 * a configuration to its device's list. The update methods fetch that list and edit the HTTP and
 * HiDiscovery entries in it. mergeAgentConfigs moves HTTP settings from one ID to another through
 * updateIp, save, updateCredentials and updateFingerprintSecuredAndPort, then drops the source
 * key.
 */
package com.brarilix.southbound.functionblocks.model;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class AgentConfigurationRepository {

    /**
     * Each ID maps to an ordinary ArrayList; the map is concurrent, but the lists are handed out
     * and changed in place by the methods below.
     */
    private Map<UUID, List<AgentConfiguration>> map = new ConcurrentHashMap<>();

    /**
     * Synchronized so creating the list and the contains-then-add happen together; contains uses
     * AgentConfiguration equality, so saving an equal configuration twice keeps one entry.
     */
    public synchronized <T extends AgentConfiguration> void save(T agentConfiguration) {
        List<AgentConfiguration> agentConfigurations = map.computeIfAbsent(agentConfiguration.getDeviceId(), id -> new ArrayList<>(2));
        if (!agentConfigurations.contains(agentConfiguration)) {
            agentConfigurations.add(agentConfiguration);
        }
    }

    /**
     * Returns the stored list itself, so callers change repository data directly; an unknown ID
     * yields an immutable empty list.
     */
    public List<AgentConfiguration> findAllAgentConfigurationByDeviceId(UUID deviceId) {
        if (map.containsKey(deviceId)) {
            return map.get(deviceId);
        }
        return List.of();
    }

    public void deleteAll() {
        map.clear();
    }

    /**
     * Given an IPv6 address, a device with both types ends with the HTTP host set to it and the
     * HiDiscovery address null; given IPv4, both hold it.
     */
    public void updateIp(UUID id, InetAddress address) {
        findAllAgentConfigurationByDeviceId(id).stream()
                .filter(agentConfig -> agentConfig instanceof AgentConfigurationHttp || agentConfig instanceof AgentConfigurationHiDiscovery)
                .forEach(agentConfig -> {
                    if (agentConfig instanceof AgentConfigurationHttp agentConfigHttp) {
                        agentConfigHttp.setHost(address);
                    } else {
                        // HiDiscovery configurations keep no IPv6 address
                        if (address instanceof Inet6Address) {
                            AgentConfigurationHiDiscovery agentConfigHiDi = (AgentConfigurationHiDiscovery) agentConfig;
                            agentConfigHiDi.setInetAddress(null);
                        } else {
                            AgentConfigurationHiDiscovery agentConfigHiDi = (AgentConfigurationHiDiscovery) agentConfig;
                            agentConfigHiDi.setInetAddress(address);
                        }
                    }
                });
    }

    public void updateCredentials(UUID id, String username, String newPassword) {
        findAllAgentConfigurationByDeviceId(id).stream()
                .filter(AgentConfigurationHttp.class::isInstance)
                .map(AgentConfigurationHttp.class::cast)
                .forEach( agentConfig -> {
                    agentConfig.setCredentials(username, newPassword);
                });
    }

    public void updateFingerprintSecuredAndPort(UUID id, String fingerprint, boolean secure, int port) {
        findAllAgentConfigurationByDeviceId(id).stream()
                .filter(AgentConfigurationHttp.class::isInstance)
                .map(AgentConfigurationHttp.class::cast)
                .forEach(agentConfig -> {
                    agentConfig.setFingerprint(fingerprint);
                    agentConfig.setSecure(secure);
                    agentConfig.setPort(port);


                    // Checked after setSecure, so passing (null, true, 443) leaves secure false
                    // and port 443.
                    if (fingerprint == null) {
                        agentConfig.setSecure(false);
                    }
                });
    }

    public void mergeAgentConfigs(UUID source, UUID destination) {
        // Equal IDs, including two nulls, make the merge a no-op.
        if (!Objects.equals(source, destination)) {
            // Computed once, so when the destination starts without an HTTP configuration, every
            // HTTP configuration of the source is moved.
            boolean agentConfigHttpMissing = findAllAgentConfigurationByDeviceId(destination).stream()
                    .noneMatch(AgentConfigurationHttp.class::isInstance);


            findAllAgentConfigurationByDeviceId(source).forEach(sourceAgentConfig -> {
                if (sourceAgentConfig instanceof AgentConfigurationHttp sourceAgentConfigHttp) {
                    updateIp(destination, sourceAgentConfigHttp.getHost());

                    if (agentConfigHttpMissing) {
                        sourceAgentConfig.setDeviceId(destination);
                        save(sourceAgentConfig);
                    }

                    // Runs after the move, so the source values also land on a configuration just
                    // moved to the destination.
                    updateCredentials(destination, sourceAgentConfigHttp.getUsername(), sourceAgentConfigHttp.getPassword());
                    updateFingerprintSecuredAndPort(destination, sourceAgentConfigHttp.getFingerprint(), sourceAgentConfigHttp.getSecure(), sourceAgentConfigHttp.getPort());
                }
            });
            // Any source configurations not moved, such as non-HTTP ones, are discarded here.
            map.remove(source);
        }
    }
}
