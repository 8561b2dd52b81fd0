/*
 * Function block whose data is a device's whole list of IPv6 addresses.
 */
package com.brarilix.southbound.functionblocks.ipv6;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface Ipv6FunctionBlock extends FunctionBlock<Ipv6ListDto> {
}
