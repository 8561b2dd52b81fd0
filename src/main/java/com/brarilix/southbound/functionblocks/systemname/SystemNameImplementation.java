/*
 * Narrows Implementation to SystemNameDto for reading and writing the system name.
 */
package com.brarilix.southbound.functionblocks.systemname;

import com.brarilix.southbound.functionblocks.Implementation;

public interface SystemNameImplementation extends Implementation<SystemNameDto> {
}
