package com.brarilix.southbound.functionblocks.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How to reach a device: the protocol names the implementations that serve it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class AgentConfiguration {
    private String protocol;
    private UUID deviceId;
}
