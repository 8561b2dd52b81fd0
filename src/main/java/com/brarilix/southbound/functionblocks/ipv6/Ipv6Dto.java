package com.brarilix.southbound.functionblocks.ipv6;

import java.net.InetAddress;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One IPv6 address of a device.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ipv6Dto {
    private InetAddress ipAddress;
    private Integer prefixLength;
    private Boolean enabled;
    private Origin origin;
    private Boolean eui;

    /**
     * Where an address comes from, by the MIB's origin code.
     */
    public enum Origin {
        OTHER(1), MANUAL(2), DHCP(4), LINKLAYER(5), RANDOM(6);

        @Getter
        private final int code;

        Origin(int code) {
            this.code = code;
        }

        /**
         * The origin of a code, or null for a code that names none.
         */
        public static Origin fromInteger(Integer code) {
            return Arrays.stream(values()).filter(origin -> code != null && origin.code == code).findFirst().orElse(null);
        }
    }
}
