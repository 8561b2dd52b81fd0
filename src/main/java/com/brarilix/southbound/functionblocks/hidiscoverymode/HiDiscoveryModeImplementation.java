/*
 * Narrows Implementation to HiDiscoveryModeDto for reading and setting that mode.
 */
package com.brarilix.southbound.functionblocks.hidiscoverymode;

import com.brarilix.southbound.functionblocks.Implementation;

public interface HiDiscoveryModeImplementation extends Implementation<HiDiscoveryModeDto> {
}
