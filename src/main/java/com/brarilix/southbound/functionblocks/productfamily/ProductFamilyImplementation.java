/*
 * Implementation contract for product-family data, specialising the generic Implementation
 * interface.
 */
package com.brarilix.southbound.functionblocks.productfamily;

import com.brarilix.southbound.functionblocks.Implementation;

public interface ProductFamilyImplementation extends Implementation<ProductFamilyDto> {
}
