/*
 * Binds the generic function block contract to serial number data.
 */
package com.brarilix.southbound.functionblocks.serialnumber;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface SerialNumberFunctionBlock extends FunctionBlock<SerialNumberDto> {

}
