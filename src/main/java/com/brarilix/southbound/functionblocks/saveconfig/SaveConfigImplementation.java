/*
 * Narrows Implementation to SaveConfigDto for reading and triggering configuration saves.
 */
package com.brarilix.southbound.functionblocks.saveconfig;

import com.brarilix.southbound.functionblocks.Implementation;

public interface SaveConfigImplementation extends Implementation<SaveConfigDto> {
}
