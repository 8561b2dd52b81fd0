/*
 * Holds an IPv4 address, prefix length, gateway and network protocol label as a Lombok data
 * object.
 */
package com.brarilix.southbound.functionblocks.ipv4;

import com.brarilix.southbound.functionblocks.BaseDto;

import java.net.InetAddress;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ipv4Dto implements BaseDto {

    /**
     * Leaves networkProtocol at its "unknown" initializer, whereas the Lombok all-args constructor
     * sets all four fields.
     */
    public Ipv4Dto(InetAddress address, Integer prefixLength, InetAddress gateway) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.gateway = gateway;
    }

    private InetAddress address;
    private Integer prefixLength;
    private InetAddress gateway;
    private String networkProtocol = "unknown";
}
