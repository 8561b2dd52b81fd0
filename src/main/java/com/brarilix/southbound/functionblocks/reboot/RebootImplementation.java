/*
 * Narrows Implementation to RebootDto, which carries no data at all.
 */
package com.brarilix.southbound.functionblocks.reboot;

import com.brarilix.southbound.functionblocks.Implementation;

public interface RebootImplementation extends Implementation<RebootDto> {
}
