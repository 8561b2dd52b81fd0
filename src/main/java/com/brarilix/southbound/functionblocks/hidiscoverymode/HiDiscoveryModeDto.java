/*
 * Wraps one HiDiscoveryMode value, whose operation and mode codes map to three enum states.
 */
package com.brarilix.southbound.functionblocks.hidiscoverymode;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HiDiscoveryModeDto implements BaseDto {
    private HiDiscoveryMode hiDiscoveryMode;
}
