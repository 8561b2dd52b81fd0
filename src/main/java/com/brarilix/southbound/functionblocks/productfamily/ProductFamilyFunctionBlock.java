/*
 * Function block contract for reading product family data of a device.
 */
package com.brarilix.southbound.functionblocks.productfamily;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface ProductFamilyFunctionBlock extends FunctionBlock<ProductFamilyDto> {
}
