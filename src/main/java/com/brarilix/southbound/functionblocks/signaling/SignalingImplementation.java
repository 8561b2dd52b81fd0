/*
 * Narrows Implementation to SignalingDto for reading and setting the signaling flag.
 */
package com.brarilix.southbound.functionblocks.signaling;

import com.brarilix.southbound.functionblocks.Implementation;

public interface SignalingImplementation extends Implementation<SignalingDto> {
}
