/*
 * Narrows Implementation to FirmwareVersionDto so that protocol-specific firmware version readers
 * share one type.
 */
package com.brarilix.southbound.functionblocks.firmwareversion;

import com.brarilix.southbound.functionblocks.Implementation;

public interface FirmwareVersionImplementation extends Implementation<FirmwareVersionDto> {
}
