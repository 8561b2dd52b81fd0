/*
 * Narrows Implementation to FpcDto for implementations carrying a new password.
 */
package com.brarilix.southbound.functionblocks.fpc;

import com.brarilix.southbound.functionblocks.Implementation;

public interface FpcImplementation extends Implementation<FpcDto> {
}
