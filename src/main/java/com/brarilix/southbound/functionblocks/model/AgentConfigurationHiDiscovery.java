/*
 * HiDiscovery agent configuration: the constructor sets the protocol to hidiscovery and adds an
 * address, and equality and toString also cover the inherited fields.
 */
package com.brarilix.southbound.functionblocks.model;

import java.net.InetAddress;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A device found by HiDiscovery; it keeps an IPv4 address only.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AgentConfigurationHiDiscovery extends AgentConfiguration {
    /**
     * Implementations that list this string in getProtocols() serve such configurations.
     */
    public static final String PROTOCOL_HIDISCOVERY = "hidiscovery";

    private InetAddress inetAddress;

    public AgentConfigurationHiDiscovery(UUID deviceId, InetAddress inetAddress) {
        super(PROTOCOL_HIDISCOVERY, deviceId);
        this.inetAddress = inetAddress;
    }
}
