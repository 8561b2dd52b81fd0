/*
 * Narrows Implementation to AllowUnsignedFirmwareDto so that implementations of this function
 * share one type.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.Implementation;

public interface AllowUnsignedFirmwareImplementation extends Implementation<AllowUnsignedFirmwareDto> {
}
