/*
 * Narrows Implementation to Ipv4Dto for implementations of the IPv4 function.
 */
package com.brarilix.southbound.functionblocks.ipv4;

import com.brarilix.southbound.functionblocks.Implementation;

public interface Ipv4Implementation extends Implementation<Ipv4Dto> {
}
