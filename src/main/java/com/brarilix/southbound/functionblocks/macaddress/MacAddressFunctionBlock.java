/*
 * Function block contract whose data is a single MacAddressDto.
 */
package com.brarilix.southbound.functionblocks.macaddress;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface MacAddressFunctionBlock extends FunctionBlock<MacAddressDto> {
}
