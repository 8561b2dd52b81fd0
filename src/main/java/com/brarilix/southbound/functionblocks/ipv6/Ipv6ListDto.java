/*
 * Wraps all IPv6 addresses of one device, each with prefix, state and origin, into one BaseDto.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import com.brarilix.southbound.functionblocks.BaseDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ipv6ListDto implements BaseDto {
    private List<Ipv6Dto> addresses;
}
