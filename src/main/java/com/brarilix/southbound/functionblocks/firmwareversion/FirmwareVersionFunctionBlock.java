/*
 * Typed function block contract for firmware version data, adding nothing beyond FunctionBlock.
 */
package com.brarilix.southbound.functionblocks.firmwareversion;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface FirmwareVersionFunctionBlock extends FunctionBlock<FirmwareVersionDto> {
}
