/*
 * Marks implementations that read or write a MacAddressDto for one device.
 */
package com.brarilix.southbound.functionblocks.macaddress;

import com.brarilix.southbound.functionblocks.Implementation;

public interface MacAddressImplementation extends Implementation<MacAddressDto> {
}
