/*
 * Narrows the generic implementation contract to serial number data for protocol-specific readers.
 */
package com.brarilix.southbound.functionblocks.serialnumber;

import com.brarilix.southbound.functionblocks.Implementation;

public interface SerialNumberImplementation extends Implementation<SerialNumberDto> {

}
